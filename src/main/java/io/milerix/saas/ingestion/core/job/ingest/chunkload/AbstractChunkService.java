/*
 * Shared steps for building the segment list of a table loaded in chunks; subclasses implement
 * getChunks and call these helpers. The chunk query comes from the source's query generator. Each
 * result row becomes one Chunks entry per configured chunk column, and getSegment matches that
 * combination against the segments already stored for the table, keeping their id and progress or
 * creating a fresh one. setTableChunkFields then fills the table's chunk document, updateMongo
 * inserts or updates it, and checkCountStatus caps how many distinct values may be segmented.
 */
package io.milerix.saas.ingestion.core.job.ingest.chunkload;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.core.connectors.jdbc.querygenerator.AbstractQueryGenerator;
import io.milerix.saas.ingestion.core.job.utils.ClassResolverFactory;
import io.milerix.saas.ingestion.dao.impl.TableChunkDAOImpl;
import io.milerix.saas.ingestion.pojo.Chunks;
import io.milerix.saas.ingestion.pojo.Segment;
import io.milerix.saas.ingestion.pojo.Source;
import io.milerix.saas.ingestion.pojo.Table;
import io.milerix.saas.ingestion.pojo.TableChunk;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public abstract class AbstractChunkService {

    public static final Logger LOGGER = Logger.getLogger(AbstractChunkService.class);

    public abstract void getChunks(String tableId, int maxResults);

    protected String getChunkQuery(Source source, Table table) {
        AbstractQueryGenerator queryGenerator = ClassResolverFactory.getClassResolver(source,false)
                .getQueryGenerator(table, source);
        String chunkQuery = queryGenerator.getChunkQuery(table);
        // A null query means the source's generator offers no chunk query, so segmented loading
        // stops here with the source subtype in the message.
        if(chunkQuery == null) {
            throw new IWException("Segmented load not supported for " + source.getSourceSubType() );
        }
        return chunkQuery;
    }

    protected Connection getConnection(String driver, String dbUrl, String dbUser, String dbPassword) {
        Connection conn = null;
        try {
            Class.forName(driver);
        } catch (ClassNotFoundException e) {
            LOGGER.error("Driver " + driver + " not found");
        }
        try {
            conn = DriverManager.getConnection(dbUrl, dbUser, dbPassword);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage());
        }

        return conn;
    }

    protected List<Chunks> getChunksList(Table table, ResultSet rs) throws SQLException {
        List<Chunks> chunkColumnList = new ArrayList<>();

        // fetch the rs for the chunk cols and populate the chunk information.
        for (Table.Configuration.ChunkLoad chunkLoad : table.getConfiguration().getChunkLoads()) {
            String colName = chunkLoad.getChunkColumn().getColumnName();
            String rowVal ;
            if (rs.getObject(colName) == null )
                rowVal = null;
            else
                rowVal = String.valueOf(rs.getObject(colName));
            Chunks chunk = new Chunks();
            Chunks.ChunkColumn chunkColumn = chunk.new ChunkColumn();
            chunkColumn.setName(colName);
            chunkColumn.setSqlType(chunkLoad.getChunkColumn().getColumnSqlType());
            chunk.setChunkColumn(chunkColumn);
            chunk.setValue(rowVal);
            chunk.setDeriveFormat(chunkLoad.getDeriveFormat());
            chunk.setExtractFromCol(chunkLoad.getExtractFromColumn());
            chunk.setDeriveFunction(chunkLoad.getDeriveFunction());
            chunkColumnList.add(chunk);
        }
        return chunkColumnList;
    }

    protected Segment getSegment(JSONArray tableChunkDBList, List<Chunks> chunkColumnList, Long chunkCount) {
        Segment segment = new Segment();
        segment.setChunks(chunkColumnList);


        segment.setCount(chunkCount);

        boolean segmentExists = false;

        // Only the first stored document is read; updateMongo rejects a table that has more than
        // one.
        if (!tableChunkDBList.isEmpty()) {

            List<Segment> metastoreChunkList = null;
            try {
                metastoreChunkList = new TableChunkDAOImpl().getTableChunk((JSONObject)tableChunkDBList.get(0)).getSegmentList();
            } catch (ParseException e) {
                LOGGER.info("Failed to parse tableChunk");
                e.printStackTrace();
                throw new IWException(e);
            }

            for (Segment segmentMetastore : metastoreChunkList) {

                // check if the segment already is present in metastore, assign it.
                if (segment.getChunks().equals(segmentMetastore.getChunks())) {
                    segment.setSegmentId(segmentMetastore.getSegmentId());
                    segment.setStatus(segmentMetastore.getStatus());
                    segment.setIngestedRecordsCount(segmentMetastore.getIngestedRecordsCount());
                    segment.setLastSuccessfulJobTime(segmentMetastore.getLastSuccessfulJobTime());
                    segmentExists = true;
                }
            }
            // If the segment doesnt exists, populate the segment with new segment values.
            if (!segmentExists) {
                getNewSegment(segment);
            }
        } else { // If tableChunkDBList is empty populate the segment with new segment values.
            getNewSegment(segment);
        }
        return segment;
    }

    private void getNewSegment(Segment segment) {
        LOGGER.info("getting new Segment :" + segment.toString());
        // A fresh segment gets a random 24-character hex id, status Not Ingested, zero records and
        // no last success time.
        segment.setSegmentId(getRandomHexStringFromString(24));
        segment.setStatus("Not Ingested");
        segment.setIngestedRecordsCount(0L);
        segment.setLastSuccessfulJobTime(null);
    }

    private String getRandomHexStringFromString(int numchars) {
        try {
            // Alphanumeric characters take one byte each in UTF-8, so hex doubles the length: 24
            // random characters give 48 hex digits, and the first 24 are kept, encoding the first
            // 12 characters; for example a then B become 6142.
            String s = RandomStringUtils.randomAlphanumeric(numchars);
            String hexString = Hex.encodeHexString(s.getBytes("UTF-8"));
            return hexString.substring(0, numchars);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected void setTableChunkFields(TableChunk tableChunk, List<Segment> segmentList, String tableId, Boolean isDocumentExists, String tableChunkCollectionId, Integer ingestedSegmentsCount) {
        // An existing document keeps its id so the update targets it; otherwise a new random id is
        // made.
        String chunkId = (isDocumentExists) ? tableChunkCollectionId : getRandomHexStringFromString(24);
        tableChunk.setId(chunkId);
        tableChunk.setTableId(tableId);
        tableChunk.setUpdatedAt(new Date());
        tableChunk.setSegmentsIngestedCount(ingestedSegmentsCount);
        // The total is the size of the list passed in, so the list must already hold every segment
        // for the table.
        tableChunk.setTotalSegmentsCount(segmentList.size());
        tableChunk.setSegmentList(segmentList);
    }

    protected void updateMongo(JSONArray tableChunkDBList, TableChunk tableChunk) {
        // The number of stored documents chooses the action: none means insert, one means update,
        // more is rejected; DAO errors are logged and rethrown with a shorter message.
        if (tableChunkDBList.size() > 1) {
            throw new IWException("More than one entries for the same table in chunk collection");
        } else if (tableChunkDBList.size() == 0) {
            try {
                new TableChunkDAOImpl().insertTableChunk(tableChunk);
            } catch (IWException e) {
                LOGGER.error(e);
                throw new IWException("error while inserting document");
            }
        } else {
            try {
                new TableChunkDAOImpl().updateTableChunk(tableChunk);
            } catch (IWException e) {
                LOGGER.error(e);
                throw new IWException( "error while updating document" );
            }
        }
    }

    protected void checkCountStatus(long count, int maxResults) {
        // The limit is inclusive: with maxResults 500, a count of 500 passes and 501 throws.
        if (count > maxResults) {
            throw new IWException("max results exceeded, The selected column has " + count + " distinct values. " +
                    "The maximum supported distinct values for segmented loading is " + maxResults + ". " +
                    "Please select a different column and try again.");
        }
    }

}
