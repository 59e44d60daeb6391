/*
 * Wraps an Elasticsearch client for index maintenance: existence and document-count queries, index
 * deletion, mapping extension, and snapshot repository, snapshot and restore operations. Callers
 * pass logical index names, and most methods convert them to physical names through
 * ESIndexNameHelper before calling the client; updateElasticMapping lowercases the name instead.
 * All snapshot work uses one fixed repository name, so createSnapshotsRepository must succeed
 * before createSnapshot, restoreSnapshot or deleteSnapshot, and each of those first checks that
 * the repository exists. The listing and restore-status methods reshape the client's raw maps into
 * display maps with formatted times and hh:mm:ss durations.
 */
package com.pb.spectrum.component.index.es;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.ClientException;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.configuration.IndexConfigurationException;
import com.pb.spectrum.component.index.configuration.IndexMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Elasticsearch client bean for admin/maintenance operations. Operations such as
 * snapshotting indices and updating index mappings live here.
 */
public class ESAdminClientBean {
    private static final Log log = LogFactory.getLog(ESAdminClientBean.class);
    /**
     * Every repository, snapshot, restore and listing call uses this one name, so only one
     * location is registered under it at a time; replacing that location is what the overwrite
     * flag in createSnapshotsRepository permits.
     */
    private static final String SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME = "SpectrumSearchIndexBackup";
    /**
     * Repository type sent when the repository is registered; "fs" is Elasticsearch's shared file
     * system repository type.
     */
    private static final String ES_SNAPSHOT_REPOSITORY_TYPE = "fs";
    /**
     * Sent with every snapshot request, so each snapshot also captures cluster-wide state along
     * with the index.
     */
    private static final Boolean ES_SNAPSHOT_INCLUDE_GLOBAL_STATE = true;

    /**
     * Set through setClient, and every method dereferences it, so it must be injected before any
     * other call.
     */
    private Client client;
    /**
     * Recovery stage INIT
     */
    private static final String INIT_STAGE = "INIT";
    /**
     * Recovery stage INDEX
     */
    private static final String INDEX_STAGE = "INDEX";
    /**
     * Recovery stage VERIFY_INDEX
     */
    private static final String VERIFY_INDEX_STAGE = "VERIFY_INDEX";
    /**
     * Recovery stage TRANSLOG
     */
    private static final String TRANSLOG_STAGE = "TRANSLOG";
    /**
     * Recovery stage FINALIZE
     */
    private static final String FINALIZE_STAGE = "FINALIZE";
    /**
     * Recovery stage DONE
     */
    private static final String DONE_STAGE = "DONE";
    public void setClient(Client client) {
        this.client = client;
    }

    /**
     * Passes the name to the client unchanged, so the caller must supply the name form the client
     * expects; restoreSnapshot calls it with a physical name.
     */
    public boolean isIndexExists(String indexName) {
        return client.indexExists(indexName);
    }

    public long getDocumentCount(String indexName) {
        String indexPhysicalName = ESIndexNameHelper.getPhysicalNameFromIndexName(indexName);
        return client.getIndexDocCount(indexPhysicalName);
    }

    public void deleteIndex(String indexName) throws IndexerException {
        client.deleteIndex(ESIndexNameHelper.getPhysicalNameFromIndexName(indexName));
    }

    /**
     * Creates a file system location for ElasticSearch to use for snapshot creation/restore
     *
     * @throws IndexConfigurationException If the snapshot location already exists and the overwrite flag is false.
     */
    void createSnapshotsRepository(String sharedPath, boolean overwrite) throws IndexConfigurationException, IOException {
        // The existence query runs first, but its result is only used after all path checks pass;
        // an existing repository is refused unless overwrite is true.
        boolean exists = repositoryExists();
        File file = new File(sharedPath);
        boolean repositoryPathExists = file.exists();
        // The shared path must already exist on this machine; the method never creates it.
        if(!(repositoryPathExists)) {
            throw new IndexConfigurationException("Repository path " + sharedPath + " does not exist");
        }
        // Runs before the settings checks below, so the directory is made writable even when the
        // method later throws; the boolean result is ignored.
        file.setWritable(true);
        String esRepositoryPath = getRepositoryPath();
        // Null here means the template file has no path.repo entry.
        if(esRepositoryPath == null) {
            throw new IndexConfigurationException("Repository path is not defined in elastic search settings.");
        }
        // Both paths get the same cleanup: each run of backslashes becomes one slash, repeated
        // slashes collapse to one, and double quotes are removed, so the quoted text
        // "C:\\backups\\\es" becomes C:/backups/es.
        String transformedSharedPath = sharedPath.replaceAll("\\\\+","/").replaceAll("/+","/").replaceAll("\"+","");
        String transformedEsRepositoryPath  = esRepositoryPath.replaceAll("\\\\+","/").replaceAll("/+","/").replaceAll("\"+","");
        // Both are made absolute against the working directory and normalized, so relative forms
        // and . or .. segments compare correctly.
        Path normalizedSharedPath = Paths.get(transformedSharedPath).toAbsolutePath().normalize();
        Path normalizedEsRepositoryPath = Paths.get(transformedEsRepositoryPath).toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements: /data/repo/snaps lies under /data/repo and
        // passes, while /data/repo2 does not.
        if(!(esRepositoryPath != null && normalizedSharedPath.startsWith(normalizedEsRepositoryPath))) {
            throw new IndexConfigurationException("Repository path " + sharedPath + " does match with the path defined in elastic settings");
        }
        if (!overwrite && exists) {
            throw new IndexConfigurationException("Repository already exists. Use the overwrite flag to change repository path.");
        }
        // Registers the repository with the path exactly as the caller gave it, not with the
        // cleaned-up form used for the comparison.
        client.createSnapshotRepo(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, sharedPath, ES_SNAPSHOT_REPOSITORY_TYPE);
    }

    /**
     * Checks if the snapshot repository exists.
     *
     * @return True if the snapshot repository exists.
     */
    private boolean repositoryExists() throws IndexConfigurationException {
        return client.repoExists(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME);
    }
    /**
     * Gets the elastic search repository path .
     *
     * @return repository path else null
     */
    private String getRepositoryPath() throws IOException{
        final Properties prop = new Properties();
        // Loads elasticsearch.template from the directory named by the index server path system
        // property, in java.util.Properties key=value format; try-with-resources closes the stream
        // even if loading fails.
        try (FileInputStream inputStream = new FileInputStream (System.getProperties().get("spectrum.index.server.path").toString()
                + "/elasticsearch.template")) {
            prop.load(inputStream);
        }
        Object pathRepo = prop.get("path.repo");
        if(pathRepo == null) {
            return null;
        }else {
            // path.repo is written as a list, so the square brackets are stripped: the entry
            // ["/data/repo"] gives "/data/repo", and createSnapshotsRepository removes the quotes
            // afterwards.
            return pathRepo.toString().replace("[","").replace("]","");
        }
    }

    /**
     * Shared guard for createSnapshot, restoreSnapshot and deleteSnapshot; it throws instead of
     * returning a flag.
     */
    private void checkRepositoryExists() throws IndexConfigurationException{
        if(!repositoryExists()) {
            throw new IndexConfigurationException("Snapshot repository does not exist. Please set repository path before creating snapshots.");
        }
    }
    /**
     * Refuses a snapshot name already present in the repository, then snapshots only the physical
     * index behind the given logical name.
     */
    void createSnapshot(String indexName, String snapshotName) throws IndexConfigurationException {
        checkRepositoryExists();
        Map snapshot = getSnapshot(snapshotName);
        if(snapshot != null) {
            throw new IndexConfigurationException(String.format("Snapshot with name [%s] already exists", snapshotName));
        }
        client.createSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapshotName, ESIndexNameHelper.getPhysicalNameFromIndexName(indexName), ES_SNAPSHOT_INCLUDE_GLOBAL_STATE);
    }

    /**
     * Updates the mapping of the ElasticSearch document type by adding the fields that are not in the stored index.
     * @param indexName Index name
     * @param indexFields Index fields.
     * @param storedUnchangedIndex Stored index.
     * @return true if mapping succeeded or false otherwise.
     */
    public boolean updateElasticMapping(String indexName, List<IndexField> indexFields, IndexMetadata storedUnchangedIndex) {
        // Starts true, so the method reports success when there is nothing to add.
        boolean isMappingUpdated = true;
        // CollectionUtils.subtract copies indexFields and removes one occurrence of each stored
        // field, matched by IndexField.equals, leaving only new fields; fields dropped from the
        // new list are ignored. For example, new [a, b, c] against stored [a, b] gives the delta
        // [c]. storedUnchangedIndex is only read when indexFields is non-null, and then it must
        // not be null.
        Collection<IndexField> delta = indexFields != null && storedUnchangedIndex.getIndexFields() != null ?
                CollectionUtils.subtract(indexFields, storedUnchangedIndex.getIndexFields()) : null;
        if (delta != null && delta.size() > 0) {
            Map<String, Map<String, Object>> indexFieldsPropertiesMap = new HashMap<String, Map<String, Object>>();
            for (IndexField indexField : delta) {
                // Every new field goes into one shared properties map, so the client receives a
                // single mapping update for all of them.
                ESClientNodeInstance.populatesFieldsMap(indexFieldsPropertiesMap, indexField);
            }
            // Index and type names come from lowercasing the given name, not from
            // ESIndexNameHelper: an index named Customers targets index customers with type
            // customers_type.
            String lowerCaseIndexName = indexName.toLowerCase();
            isMappingUpdated = client.addField(lowerCaseIndexName, lowerCaseIndexName + "_type", indexFieldsPropertiesMap);
        }
        return isMappingUpdated;
    }

    public void restoreSnapshot(String indexName, String snapshotName) throws IndexConfigurationException{
        // Resolved once, so the existence check, the close and the restore all use the same
        // physical name.
        String  indexPhysicalName = ESIndexNameHelper.getPhysicalNameFromIndexName(indexName);
        checkRepositoryExists();
        checkSnapshot(indexPhysicalName, snapshotName);
        // Elasticsearch restores over an existing index only when that index is closed, so an
        // existing index is closed first.
        if(isIndexExists(indexPhysicalName)) {
            client.closeIndex(indexPhysicalName);
        }
        client.restoreSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapshotName, indexPhysicalName, false);
    }

    /**
     * Confirms the snapshot exists and contains the index, then deletes the whole snapshot by
     * name, including any other indices it holds.
     */
    public void deleteSnapshot(String indexName, String snapshotName) throws IndexConfigurationException {
        checkRepositoryExists();
        checkSnapshot(indexName, snapshotName);
        client.deleteSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapshotName);
    }

    /**
     * No repository check is made here; each raw snapshot entry from the client is reshaped by
     * getMapFromSnapshotInfo, keeping the client's order.
     */
    public List<Map> getSnapshots() throws IndexConfigurationException {
        List<Map> finalSnapshotList = new ArrayList<>();
        List<Map> snapshotList = client.getSnapshots(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME);
        for (Map snapshotMap: snapshotList) {
            finalSnapshotList.add(getMapFromSnapshotInfo(snapshotMap));
        }
        return finalSnapshotList;
    }

    private Map getMapFromSnapshotInfo(Map snapshotInfo) {
        Map response = new HashMap();
        response.put("snapshotName", snapshotInfo.get("snapshot"));
        response.put("indices", ((ArrayList) snapshotInfo.get("indices")).get(0)); // Only the first index is reported
        // Formatters are local to the call, so no SimpleDateFormat, a class not safe for
        // concurrent use, is shared. Input is ISO 8601 with milliseconds and a zone offset or Z;
        // output is abbreviated month, day, year and a 12-hour time with an AM/PM marker in the
        // JVM's default zone.
        DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        DateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");

        try {
            response.put("endTime", outputFormat.format(inputFormat.parse((String) snapshotInfo.get("end_time"))));
            response.put("startTime", outputFormat.format(inputFormat.parse((String) snapshotInfo.get("start_time"))));
            // The duration comes from the millisecond fields, not from the parsed strings: start
            // 1,000 and end 66,500 give 65,500 ms, shown as 00:01:05.
            long duration = (Long) snapshotInfo.get("end_time_in_millis") - (Long) snapshotInfo.get("start_time_in_millis");
            response.put("state", snapshotInfo.get("state"));
            // A missing reason becomes an empty string, so the response always has the key.
            response.put("reason", snapshotInfo.get("reason") == null ? "" : snapshotInfo.get("reason"));

            //Set shard details
            Map shardsMap = (Map)snapshotInfo.get("shards");
            response.put("totalShards", shardsMap.get("total"));
            response.put("successfulShards", shardsMap.get("successful"));
            response.put("failedShards", shardsMap.get("failed"));

            response.put("duration", getDurationString(duration));
            return response;
        }catch(ParseException e) {
            // One malformed timestamp aborts the whole listing with an unchecked exception; the
            // ParseException is not attached as its cause.
            throw new RuntimeException("Exception while parsing dates");
        }
    }

    public Map getRestoreStatus() throws IndexConfigurationException {
        // The client's status map is keyed by physical index name, and each value maps keys to
        // lists of shard recovery maps. Only snapshot recoveries are kept, and an index stays in
        // progress until every one of its snapshot shards reaches DONE.
        DateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a");

        Map map = new HashMap();
        try {
            Map restoreStatusMap = client.getRestoreStatus();
            Set<Map.Entry<String, Map>> restoreMapEntries = restoreStatusMap.entrySet();
            for (Map.Entry<String, Map> restoreMapEntry: restoreMapEntries) {
                Map indexStatus = new HashMap();
                // Results are keyed by logical index name, converted back from the physical key.
                String indexName = ESIndexNameHelper.getIndexNameFromPhysicalName(restoreMapEntry.getKey());
                indexStatus.put("indexName", indexName);
                // complete is ANDed with each snapshot shard's stage, and hasSnapshotShards keeps
                // an index whose recoveries are all non-snapshot out of the result.
                boolean complete = true;
                boolean hasSnapshotShards = false;
                List<Map> shardsList = new ArrayList<>();
                Map<String, ArrayList> shardMapList = restoreMapEntry.getValue();
                Set<Map.Entry<String, ArrayList>> shardMapListEntries = shardMapList.entrySet();
                for (Map.Entry<String, ArrayList> shardMapListEntry: shardMapListEntries) {
                    List<Map> shardMapListEntryMap = shardMapListEntry.getValue();
                    for (Map shardMap: shardMapListEntryMap) {
                        if (((String) shardMap.get("type")).equalsIgnoreCase("SNAPSHOT")) { // Only shards recovered from a snapshot are reported
                            Map shardStatus = new HashMap();
                            shardStatus.put("shardId", shardMap.get("id"));

                            // Calendar turns the millisecond fields into Dates for the formatter,
                            // in the JVM's default time zone; one instance serves both start and
                            // stop.
                            Calendar millisCal = Calendar.getInstance();
                            millisCal.setTimeInMillis((Long) shardMap.get("start_time_in_millis"));
                            shardStatus.put("startTime", outputFormat.format(millisCal.getTime()));
                            millisCal.setTimeInMillis((Long) shardMap.get("stop_time_in_millis"));
                            shardStatus.put("endTime", outputFormat.format(millisCal.getTime()));
                            long duration = (Long) shardMap.get("stop_time_in_millis") - (Long) shardMap.get("start_time_in_millis");
                            shardStatus.put("totalTime", getDurationString(duration));
                            // The enum supplies a coarse state and a detail message: stage
                            // TRANSLOG reports In Progress with Replaying transaction log.
                            SnapshotRecoveryStage recoveryStage = getSnapshotRecoveryStage((String) shardMap.get("stage"));
                            shardStatus.put("state", recoveryStage.getValue());
                            shardStatus.put("details", recoveryStage.getMessage());

                            // One shard not yet DONE makes the whole index in progress: shards at
                            // DONE, DONE and INDEX give IN_PROGRESS.
                            complete &= ((String) shardMap.get("stage")).equalsIgnoreCase("DONE");
                            shardsList.add(shardStatus);
                            hasSnapshotShards = true;
                        }

                    }
                }
                indexStatus.put("shardsStatus", shardsList);
                // Stores the enum constant itself; its toString gives Done or In Progress.
                indexStatus.put("restoreStatus", complete ? IndexRecoveryStage.DONE : IndexRecoveryStage.IN_PROGRESS);
                if (hasSnapshotShards) {
                    map.put(indexName, indexStatus);
                }
            }
            return map;
        }catch(Exception e) {
            throw new ClientException("Exception while getting restore status : " + e.getMessage());
        }
    }

    /**
     * Returns the client's map for the named snapshot; createSnapshot and checkSnapshot treat null
     * as not found.
     */
    private Map getSnapshot(String snapshotName) throws IndexConfigurationException{
        return client.getSnapshot(SEARCH_INDEX_SNAPSHOT_REPOSITORY_NAME, snapshotName);
    }

    private void checkSnapshot(String indexName, String snapshotName) throws IndexConfigurationException{
        Map snapshot = getSnapshot(snapshotName);
        if(snapshot == null) {
            throw new IndexConfigurationException(String.format("Snapshot [%s] does not exist.", snapshotName));
        }
        // The snapshot's indices list holds physical names, so the given name is converted before
        // the lookup.
        if(!((List) snapshot.get("indices")).contains(ESIndexNameHelper.getPhysicalNameFromIndexName(indexName))) {
            throw new IndexConfigurationException(String.format("Snapshot [%s] does not contains index [%s]", snapshotName, indexName));
        }
    }

    /**
     * Exact, case-sensitive match on Elasticsearch stage names; any other string yields null.
     */
    private SnapshotRecoveryStage getSnapshotRecoveryStage(String stage) {
        switch (stage) {
            case INIT_STAGE : return SnapshotRecoveryStage.INIT;
            case INDEX_STAGE: return SnapshotRecoveryStage.INDEX;
            case VERIFY_INDEX_STAGE: return SnapshotRecoveryStage.VERIFY_INDEX;
            case TRANSLOG_STAGE: return SnapshotRecoveryStage.TRANSLOG;
            case FINALIZE_STAGE: return SnapshotRecoveryStage.FINALIZE;
            case DONE_STAGE: return SnapshotRecoveryStage.DONE;
        }
        return null;
    }

    /**
     * This enum defines the Elasticsearch recovery stages.
     * The strings are custom and mention substates of high level states.
     */
    private enum SnapshotRecoveryStage {
        /**
         * Four stages share the In Progress value and differ only in their message, and
         * getRestoreStatus reports both parts.
         */
        INIT("Initializing", "Recovery has not started"),
        INDEX("In Progress", "Reading index metadata and copying bytes from source to destination"),
        VERIFY_INDEX("In Progress", "Potentially running check index"),
        TRANSLOG("In Progress", "Replaying transaction log"),
        FINALIZE("In Progress", "Cleanup"),
        DONE("Done", "Complete");

        /**
         * value is the state label, also returned by toString; message is the detail shown
         * alongside it.
         */
        private String value;
        private String message;
        SnapshotRecoveryStage(String value, String message) {
            this.value = value;
            this.message = message;
        }

        @Override
        public String toString() {
            return this.value;
        }

        public String getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Overall restore status of one index, set by whether all its snapshot shards are DONE;
     * toString returns the display label.
     */
    private enum IndexRecoveryStage {
        IN_PROGRESS("In Progress"),
        DONE("Done");

        private String value;
        IndexRecoveryStage(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Splits milliseconds into zero-padded hours, minutes within the hour and seconds within the
     * minute, dropping leftover milliseconds. For example, 3,725,400 ms gives 1 hour, 62 − 60 = 2
     * minutes and 3725 − 3720 = 5 seconds, so 01:02:05. Hours above 99 simply print more digits.
     */
    private String getDurationString(long duration) {
       return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(duration),
                TimeUnit.MILLISECONDS.toMinutes(duration) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(duration)),
                TimeUnit.MILLISECONDS.toSeconds(duration) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration))
        );
     }
}
