/*
 * Holds a streaming application's run record: its own id, references to its table and job, and a
 * nested block of running totals. When mapped with DocumentMapper it is stored as _id, table_id
 * and job_id, with 24-hex references as ObjectIds, and streaming_details becomes an embedded
 * document.
 */
package io.milerix.saas.ingestion.pojo;

/** The run record of a table's streaming job (collection "applications"). */
public class Application {

    private String id;
    private String tableId;
    private String jobId;
    /**
     * Nothing initializes this, so it stays null until set; DocumentMapper builds a
     * StreamingDetails it reads on this Application as its enclosing instance.
     */
    private StreamingDetails streamingDetails;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTableId() {
        return tableId;
    }

    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public StreamingDetails getStreamingDetails() {
        return streamingDetails;
    }

    public void setStreamingDetails(StreamingDetails streamingDetails) {
        this.streamingDetails = streamingDetails;
    }

    /** Cumulative totals of the streaming query; inner, made with application.new StreamingDetails(). */
    public class StreamingDetails {

        /**
         * Long wrappers let an absent total stay null rather than 0, and DocumentMapper reads a
         * stored number of any width back as a Long.
         */
        private Long numberOfRecordsFetched;
        private Long numberOfErrorRecords;
        private Long numberOfBatchesRan;
        private Long totalMergeJobsRan;
        /**
         * Kept as text; if a number is stored here, DocumentMapper reads it back as its decimal
         * string.
         */
        private String lastBatchRunTime;

        public Long getNumberOfRecordsFetched() {
            return numberOfRecordsFetched;
        }

        public void setNumberOfRecordsFetched(Long numberOfRecordsFetched) {
            this.numberOfRecordsFetched = numberOfRecordsFetched;
        }

        public Long getNumberOfErrorRecords() {
            return numberOfErrorRecords;
        }

        public void setNumberOfErrorRecords(Long numberOfErrorRecords) {
            this.numberOfErrorRecords = numberOfErrorRecords;
        }

        public Long getNumberOfBatchesRan() {
            return numberOfBatchesRan;
        }

        public void setNumberOfBatchesRan(Long numberOfBatchesRan) {
            this.numberOfBatchesRan = numberOfBatchesRan;
        }

        public Long getTotalMergeJobsRan() {
            return totalMergeJobsRan;
        }

        public void setTotalMergeJobsRan(Long totalMergeJobsRan) {
            this.totalMergeJobsRan = totalMergeJobsRan;
        }

        public String getLastBatchRunTime() {
            return lastBatchRunTime;
        }

        public void setLastBatchRunTime(String lastBatchRunTime) {
            this.lastBatchRunTime = lastBatchRunTime;
        }
    }
}
