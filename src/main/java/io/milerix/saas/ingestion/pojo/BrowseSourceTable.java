/*
 * Carries one table found by browsing a source: the source reference, catalog, schema, name and
 * type, plus flags on catalog handling and metadata crawling. It has plain accessors with no
 * checks, and when mapped with DocumentMapper the sourceId is stored as an ObjectId if it is
 * 24-hex.
 */
package io.milerix.saas.ingestion.pojo;

/** A table found while browsing a source (collection "source_tables"). */
public class BrowseSourceTable {

    private String id;
    /**
     * Stored as source_id, not under the name source used for tables, because STORED_NAMES renames
     * only Table.sourceId.
     */
    private String sourceId;
    private String catalogName;
    private String schemaName;
    private String tableName;
    private String tableType;
    /**
     * The Boolean wrappers tell unset (null) apart from false, and a stored null reads back as
     * null instead of being skipped as it would be for a primitive.
     */
    private Boolean metaCrawlDone;
    private Boolean catalogIsDatabase;
    private Boolean hasCatalog;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableType() {
        return tableType;
    }

    public void setTableType(String tableType) {
        this.tableType = tableType;
    }

    public Boolean getMetaCrawlDone() {
        return metaCrawlDone;
    }

    public void setMetaCrawlDone(Boolean metaCrawlDone) {
        this.metaCrawlDone = metaCrawlDone;
    }

    public Boolean getCatalogIsDatabase() {
        return catalogIsDatabase;
    }

    public void setCatalogIsDatabase(Boolean catalogIsDatabase) {
        this.catalogIsDatabase = catalogIsDatabase;
    }

    public Boolean getHasCatalog() {
        return hasCatalog;
    }

    public void setHasCatalog(Boolean hasCatalog) {
        this.hasCatalog = hasCatalog;
    }
}
