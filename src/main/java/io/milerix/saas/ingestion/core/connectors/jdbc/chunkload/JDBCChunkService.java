/*
 * Lists the segments of one table by running a chunk query against the source database and turning
 * each result row into a Segment. It then stores the segments in the single "table_segments"
 * document for the table, updating it if one exists. Finally it marks the table as having its
 * segment metadata crawled. The chunk query is built before any connection is opened, so a failure
 * there leaves nothing to close. The existing document, when there is one, is read twice: for its
 * id and for its ingested-segment count.
 */
package io.milerix.saas.ingestion.core.connectors.jdbc.chunkload;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBService;
import io.milerix.saas.ingestion.commons.services.metadb.MetaDBServiceFactory;
import io.milerix.saas.ingestion.commons.utils.SourceSubType;
import io.milerix.saas.ingestion.core.connectors.jdbc.utils.JdbcUtils;
import io.milerix.saas.ingestion.core.job.ingest.chunkload.AbstractChunkService;
import io.milerix.saas.ingestion.core.utils.CoreHelper;
import io.milerix.saas.ingestion.dao.impl.SourceDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableChunkDAOImpl;
import io.milerix.saas.ingestion.dao.impl.TableDAOImpl;
import io.milerix.saas.ingestion.dao.utils.DAOHelper;
import io.milerix.saas.ingestion.pojo.Chunks;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TableChunk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JDBCChunkService extends AbstractChunkService {

    public static final Logger LOGGER = Logger.getLogger(JDBCChunkService.class);

    @Override
    public void getChunks(String tableId, int maxResults) {
        // Set only after the segments have been saved; it decides whether the table flag is
        // updated after the connection is closed.
        boolean isSuccess = false;

        LOGGER.info(" Params list ");
        LOGGER.info(" tableId "+tableId);
        LOGGER.info(" max_results "+maxResults);

        Table table = new TableDAOImpl().getTable(tableId);

        if (table==null)
            throw new IWException("table does not exist in source");


        // Chunk loads are the columns the chunk query groups by, so a table with none cannot be
        // segmented and is rejected before any lookup or connection.
        if (table.getConfiguration().getChunkLoads() ==null
                || table.getConfiguration().getChunkLoads().isEmpty())
            throw new IWException("Columns for segmented load is null or empty");

        String sourceId = table.getSourceId();

        if (sourceId == null || sourceId.isEmpty())
            throw new IWException("No source specified in the table object");

        Source source = new SourceDAOImpl().getSource(sourceId);

        // Starts at -1 but is reset to 0 before the first row; from then on it counts segments and
        // is passed with maxResults to checkCountStatus after each row.
        long count = -1;
        PreparedStatement statement = null;
        ResultSet rs = null;
        String chunkSQL;
        try {
           chunkSQL = getChunkQuery(source,table);
           LOGGER.debug("Chunk SQL: " + chunkSQL);
        } catch (Exception e) {
            throw new IWException("something went wrong while getting the chunk query", e);
        }

        TableChunk tableChunk = new TableChunk();
        List<Segment> segmentList = new ArrayList<>();

        JSONObject query = new JSONObject();
        query.put("table_id", DAOHelper.getMongoIdObject(tableId));

        MetaDBService metaDBService = MetaDBServiceFactory.getMetaDBService();
        // Looks up the segments document by the table's object id; its size decides whether an
        // existing document is updated.
        JSONArray tableChunkDBList = metaDBService.find("table_segments", query);
        Boolean isDocumentExists = false;

        // Only an exact match of one document counts as existing; zero or several matches take the
        // new-document path.
        if (tableChunkDBList.size() == 1)
            isDocumentExists = true;

        String tableChunkCollectionId = "";
        if (isDocumentExists) {
            // With exactly one document the loop runs once, so the id is that document's "_id";
            // otherwise it stays "".
            for (Object doc : tableChunkDBList) {
                tableChunkCollectionId = DAOHelper.getId((JSONObject) doc, "_id");
            }
        }

        count = 0;

        LOGGER.info("Getting chunks for rdbms...");

        Properties props = new Properties();
        // Source-specific properties are added before connecting, because the connection reads
        // them when it is opened.
        addExtraJdbcConnectionProps(source, props);
        Connection conn = JdbcUtils.getConnectionForDatabase(source, props);
        if (conn == null)
            throw new IWException("Could not connect to database");

        try {
            statement = conn.prepareStatement(chunkSQL,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            LOGGER.info(chunkSQL);
            rs = statement.executeQuery();
        } catch (SQLException e) {
            LOGGER.error("Error while crawling chunks");
            // The finally below covers only the reading of the rows, so the connection (and with
            // it the statement) is closed here.
            JdbcUtils.closeConnection(conn);
            throw new IWException("error while executing chunk query", e);
        }
        try {
            // Each row yields its chunk column values and its CHUNK_COUNT, so the chunk query must
            // return a column with that name.
            while (rs.next()) {
                List<Chunks> chunkColumnList = getChunksList(table, rs);
                Long chunkCount = rs.getLong("CHUNK_COUNT");
                Segment segment = getSegment(tableChunkDBList, chunkColumnList, chunkCount);
                segmentList.add(segment);
                count = count + 1;
                checkCountStatus(count, maxResults);
            }

            // For an existing document the ingested count is copied from it, so a re-crawl keeps
            // that progress; a new document starts at 0.
            Integer segmentsIngestedCount = 0;
            if (isDocumentExists )
            segmentsIngestedCount = new TableChunkDAOImpl().getTableChunk((JSONObject) tableChunkDBList.get(0)).getSegmentsIngestedCount();
            setTableChunkFields(tableChunk, segmentList, tableId, isDocumentExists, tableChunkCollectionId, segmentsIngestedCount);
            updateMongo(tableChunkDBList, tableChunk);
            LOGGER.info("Chunks crawled successfully...");
            isSuccess = true;
        } catch (Exception e) {
            throw new IWException(e);
        } finally {
            // Errors while closing are only logged, so they never hide the outcome of the crawl
            // itself.
            try {
                if (statement != null)
                    statement.close();
                if (conn != null)
                    conn.close();
            } catch (SQLException ex) {
                LOGGER.error("Error closing connection object", ex);
            }
        }
        //Update table meta state
        if(isSuccess) {
            table.setTableSegmentsMetaCrawled(true);
            new TableDAOImpl().updateTable(table);
        }
    }

    /**
     * Only sources whose subtype equals the ORACLE name, ignoring case, get the extra time zone
     * property; other subtypes connect with empty properties.
     */
    private void addExtraJdbcConnectionProps(Source source, Properties props) {
        if(source.getSourceSubType().equalsIgnoreCase(SourceSubType.ORACLE.name()))
            CoreHelper.addOracleTimeZoneProp(source,props);
    }


}
