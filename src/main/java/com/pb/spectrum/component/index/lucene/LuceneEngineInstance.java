/*
 * Wraps one Lucene index directory behind the IndexEngineInstance operations. Adds, updates and
 * deletes go through a tracking writer that returns a generation number, kept in reopenToken.
 * Searches and counts wait until the reopen thread has refreshed the shared searcher manager to at
 * least that generation, so they see changes that are not yet committed. Commits write to disk
 * and, when a backup directory is set, pin the new commit with a snapshot and mirror its files
 * into that directory. The constructor starts the reopen thread, so close, closeInstance or
 * disposeEngineInstance must be called to stop it and release the writer.
 */
package com.pb.spectrum.component.index.lucene;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.es.IndexCommitException;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexField;
import com.pb.spectrum.component.index.search.SearcherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TrackingIndexWriter;
import org.apache.lucene.search.ControlledRealTimeReopenThread;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ReferenceManager;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.ThreadInterruptedException;

public class LuceneEngineInstance implements IndexEngineInstance {

    private final String indexName;
    private final String indexBaseDir;
    /**
     * Null or blank disables backups: the snapshot policy is only installed, and commitDocuments
     * only copies files, when this is non-blank.
     */
    private String indexBackupDir = null;

    /*
    near-real-time search setup: tracking writer plus a controlled reopen thread
     */
    private IndexWriter indexWriter;
    /**
     * Closed only by disposeEngineInstance; close and closeInstance leave it open.
     */
    private Directory luceneDirectory;
    private TrackingIndexWriter trackingIndexWriter;
    /**
     * Stays null unless a backup directory was given, which is why commitDocuments checks both it
     * and indexBackupDir.
     */
    private SnapshotDeletionPolicy snapShotter = null;

    /**
     * Searches acquire a searcher from this manager and must release it in a finally block; the
     * reopen thread refreshes it in the background.
     */
    private ReferenceManager<IndexSearcher> indexSearcherReferenceManager;
    private final ControlledRealTimeReopenThread<IndexSearcher> indexSearcherReopenThread;

    //this is a transaction token
    private long reopenToken;

    private static final Log log = LogFactory.getLog(LuceneEngineInstance.class);

    /**
     * The writer's info stream is sent to System.out only when this equals "YES", ignoring case.
     */
    private static final String VERBOSE = "NO";

    /**
     * Changes the given config (info stream, deletion policy) before the writer is built, because
     * the writer reads its settings at construction. Any IOException while opening becomes an
     * IllegalStateException, so a failed instance is never returned half-built.
     */
    public LuceneEngineInstance(Directory luceneDirectory, IndexWriterConfig writerConfig, String indexName, String indexBaseDir, String indexBackupDir) {
        this.indexName = indexName;
        this.indexBaseDir = indexBaseDir;
        this.luceneDirectory = luceneDirectory;
        this.indexBackupDir = indexBackupDir;

        // this might need to be removed since it might impact performance
        try {

            if (VERBOSE.equalsIgnoreCase("YES")) {
                writerConfig.setInfoStream(System.out);
            }

            if (!StringUtil.isBlank(indexBackupDir)) {
                // Only the last commit is kept, but wrapping the policy in a snapshot lets a
                // backup pin that commit so its files are not deleted while they are copied.
                snapShotter = new SnapshotDeletionPolicy(new KeepOnlyLastCommitDeletionPolicy());
                writerConfig.setIndexDeletionPolicy(snapShotter);
            }

            indexWriter = new IndexWriter(luceneDirectory, writerConfig);
            trackingIndexWriter = new TrackingIndexWriter(indexWriter);

            // The flag set to true makes every refreshed searcher apply pending deletes, so
            // unIndex and update calls are visible to the next search.
            indexSearcherReferenceManager = new SearcherManager(indexWriter, true, null);

            //optimized approach or re-opening index
            // Reopens at most 60 secs stale, at least 0.1 secs when a generation is awaited
            indexSearcherReopenThread = new ControlledRealTimeReopenThread(trackingIndexWriter, indexSearcherReferenceManager, 60, 0.1);

            // The thread runs until one of the close methods interrupts and closes it.
            indexSearcherReopenThread.start();

        } catch (IOException ioEx) {
            throw new IllegalStateException("Lucene index could not be created for : " + indexName, ioEx);
        }

    }

    @Override
    public void close() {
        // The reopen thread is stopped before the manager is closed so it cannot refresh a closed
        // manager, and the manager is closed before the writer it reads from.
        indexSearcherReopenThread.interrupt();
        indexSearcherReopenThread.close();
        try {
            indexSearcherReferenceManager.close();
            indexWriter.close();
        } catch (IOException e) {
            // If closing fails, rollback discards whatever was not committed so the writer does
            // not stay open with half-written changes.
            log.debug("Error while closing the index. Trying roll back", e);
            try {
                log.debug("Trying rollback. Error while commiting changes to Lucene inddex for : " + indexName, e);
                indexWriter.rollback();
            } catch (IOException ex) {
                log.debug("Error while roll back process.", ex);
            }
        }
    }

    //Method to close the Indexwriter
    public void closeInstance() {
        // Same shutdown steps as close; finalize calls this one.
        indexSearcherReopenThread.interrupt();
        indexSearcherReopenThread.close();
        try {
            indexSearcherReferenceManager.close();
            indexWriter.close();
        } catch (IOException e) {
            log.debug("Error while closing the index. Trying roll back", e);
            try {
                log.debug("Trying rollback. Error while commiting changes to Lucene inddex for : " + indexName, e);
                indexWriter.rollback();
            } catch (IOException ex) {
                log.debug("Error while roll back process.", ex);
            }
        }
    }

    @Override
    public void indexDocWithoutCommit(Document doc) throws IndexerException {
        Monitor addDocumentMonitor = MonitorFactory.start("SearchIndex.addDocument");

        try {
            // The returned generation is stored so the next count or search waits until a searcher
            // reflects this add.
            reopenToken = trackingIndexWriter.addDocument(doc);
            log.trace("document added in the Index, doc : " + doc);
        } catch (IOException ioEx) {
            // The document is not indexed, so the caller is told.
            log.error("Error while committing changes to Lucene index IOException");
            throw new IndexerException("Error while adding the doc: " + doc, ioEx);
        } finally {
            addDocumentMonitor.stop();
        }
    }

    //This is the call to actually write indexes to persistent storage
    @Override
    public void commitDocuments() throws IndexerException {
        Monitor indexCommitMonitor = MonitorFactory.start("SearchIndex.commit");
        try {
            // prepareCommit does the first phase of the commit and commit finishes it; any
            // IOException here, or from commit itself, goes to the rollback branch below.
            indexWriter.prepareCommit();
            indexWriter.commit();
            // run backup
            if (!StringUtil.isBlank(indexBackupDir) && snapShotter != null) {
                Monitor indexBackupMonitor = MonitorFactory.start("SearchIndex.Backup");
                IndexCommit cp = null;
                try {
                    // Pins the commit just made; its getFileNames list is exactly the files to
                    // mirror.
                    cp = snapShotter.snapshot();

                    Collection<String> fileNames = cp.getFileNames();

                    File destDirectory = new File(indexBackupDir + "/" + indexName);
                    File sourceDirectory = new File(indexBaseDir + "/" + indexName);

                    if (!destDirectory.exists() || !destDirectory.isDirectory()) {
                        destDirectory.mkdirs();
                    }

                    // Backup files whose names no longer appear in the source directory are
                    // deleted, as is write.lock. For example, once a merge removes segment _0 from
                    // the source, its files vanish from the backup on the next commit.
                    File[] destFilesToCheck = destDirectory.listFiles();

                    // Listed before the deletions above; a name deleted there was absent from the
                    // source, so it is not among the commit's files either and the copy loop is
                    // unaffected.
                    String[] destFileNames = destDirectory.list();
                    List<String> destFileNamesList = Arrays.asList(destFileNames);

                    for (File destFile : destFilesToCheck) {
                        removeifNotExists(destFile, sourceDirectory);
                    }

                    // segments.gen keeps the same name while its contents change, so it is copied
                    // on every commit instead of going through the skip-if-present rule below.
                    File fileDest = new File(indexBackupDir + "/" + indexName + "/" + LuceneConstants.SEGMENTS_GEN_FILE);
                    File fileSource = new File(indexBaseDir + "/" + indexName + "/" + LuceneConstants.SEGMENTS_GEN_FILE);
                    if (fileSource != null && fileSource.exists()) {

                        if (fileSource.getName().equalsIgnoreCase(fileDest.getName())) {
                            copyFile(fileSource, fileDest);
                        }
                    } else {
                        log.error("File segments.gen not exist at : " + indexBaseDir + "/" + indexName);

                    }

                    // Only names not already in the backup are copied. Segment files are never
                    // rewritten under the same name, so an existing copy is current: with _3
                    // already backed up and _4 new, only _4's files are copied, plus the new
                    // segments_N file.
                    for (String name : fileNames) {

                        if (!name.equals("write.lock") && !destFileNamesList.contains(name)) {
                            fileDest = new File(indexBackupDir + "/" + indexName + "/" + name);
                            fileSource = new File(indexBaseDir + "/" + indexName + "/" + name);
                            if (fileSource.getName().equalsIgnoreCase(fileDest.getName())) {
                                copyFile(fileSource, fileDest);
                            }
                        }
                    }
                } catch (IOException e) {
                    log.error("Exception occurs while taking Index backup for : " + indexName, e);
                } finally {
                    // Released in finally so a failed copy does not keep the pinned commit's files
                    // on disk forever.
                    snapShotter.release(cp);
                    indexBackupMonitor.stop();
                }
            }
        } catch (ClosedByInterruptException e) {
            log.error("Error while committing changes to Lucene index ClosedByInterruptException");
            Thread.currentThread().interrupt();
            throw new IndexerException("Commit interrupted for : " + indexName, e);
        } catch (ThreadInterruptedException e) {
            log.error("Error while committing changes to Lucene index ThreadInterruptedException");
            Thread.currentThread().interrupt();
            throw new IndexerException("Commit interrupted for : " + indexName, e);
        } catch (IOException ioEx) {
            // Rollback drops every change since the last successful commit, including documents
            // added before this call.
            try {
                log.warn("Trying rollback. Error while committing changes to Lucene inddex for : " + indexName, ioEx);
                indexWriter.rollback();
            } catch (IOException ioe) {
                log.error("Error while roll back process.", ioe);
            }
            throw new IndexerException("Error while committing changes to Lucene index for : " + indexName, ioEx);
        } finally {
            indexCommitMonitor.stop();
        }
    }


    /**
     * Lists the source directory again for each backup file. A file is deleted when no entry of
     * the same name exists in the source, and write.lock is always deleted; the results of delete
     * are not checked.
     */
    private void removeifNotExists(File removeThis, File checkThisDirectory) {
        String[] checkThisDirectoryFiles = checkThisDirectory.list();
        List<String> sourceName = Arrays.asList(checkThisDirectoryFiles);
        if (removeThis.getName().equals("write.lock")) {
            removeThis.delete();
        }

        if (!sourceName.contains(removeThis.getName())) {
            removeThis.delete();
        }
    }

    /**
     * Overwrites dest by copying in 1024-byte chunks until read signals end of stream;
     * try-with-resources closes both streams even when a read or write fails.
     */
    private void copyFile(File source, File dest) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }


    @Override
    public void reIndexDocWithoutCommit(Term recordIdTerm, Document doc) throws IndexerException {
        Monitor updateMonitor = MonitorFactory.start("SearchIndex.updateDoc");
        try {
            // Deletes every document matching recordIdTerm and adds doc as one operation, so a
            // search never sees both copies or neither.
            reopenToken = trackingIndexWriter.updateDocument(recordIdTerm, doc);
            log.trace("document re-indexed in lucene : " + recordIdTerm.text());
        } catch (IOException ioEx) {
            log.error("Error while commiting changes to Lucene index IOException");
            throw new IndexerException("Error while updating the doc: " + doc, ioEx);
        } finally {
            updateMonitor.stop();
        }
    }

    public Map docToMap(Document doc) {
        //TODO need to specify fields names here
        List<LuceneIndexField> luceneIndexFields = new ArrayList();
        Map record = new HashMap();
        for (LuceneIndexField luceneIndexField : luceneIndexFields) {
            String fieldValue = doc.get(luceneIndexField.getName());
            record.put(luceneIndexField.getName(), fieldValue);
        }
        return record;
    }

    /**
     * The commit runs in finally even if the update fails; if both throw, the commit's exception
     * is the one the caller gets.
     */
    @Override
    public void reIndexDocWithCommit(Term recordIdTerm, Document doc) throws IndexerException {

        try {
            reIndexDocWithoutCommit(recordIdTerm, doc);
        } finally {

            commitDocuments();
        }
    }

    @Override
    public void unIndexDocWithoutCommit(Term idTerm) throws IndexerException {
        try {
            reopenToken = trackingIndexWriter.deleteDocuments(idTerm);
            log.trace("Term matching records un-indexed from lucene" + idTerm.field() + " : " + idTerm.text());
        } catch (IOException ioEx) {
            log.error("Error in un-index lucene operation: {}");
            throw new IndexerException("Error while deleting the doc with Key Field : " + idTerm.field(), ioEx);
        }
    }

    /**
     * A delete failure is only logged here, and the commit still runs, so the caller sees no error
     * for the delete itself.
     */
    @Override
    public void unIndexDocWithCommit(Term idTerm) throws IndexerException {
        try {
            reopenToken = trackingIndexWriter.deleteDocuments(idTerm);
        } catch (IOException ioEx) {
            log.error("Error in un-index lucene operation: {}");
        } finally {
            commitDocuments();
        }
    }

    @Override
    public void commitDocuments(ArrayList records, String mode) throws IndexerException, IndexCommitException {
        //TODO figure out implementation here
    }

    @Override
    public void commitDocuments(ArrayList<Term> recordIdTermList, ArrayList<Document> docList, String mode) throws IndexerException {
        // The writer already holds the buffered documents, so a batch commit is a plain commit.
        commitDocuments();
    }

    @Override
    public void truncate() throws IndexerException {
        try {
            // Removes every document; a failure is logged, and the commit in finally still runs.
            reopenToken = trackingIndexWriter.deleteAll();
            log.debug("lucene index truncated");
        } catch (IOException ioEx) {
            log.error("Error truncating lucene index: {}", ioEx);
        } finally {
            commitDocuments();
        }
    }

    @Override
    public long count(Query qry) {
        long outCount = 0;
        try {
            // Blocks until a searcher reflecting the latest add, update or delete is available;
            // with the 0.1 second minimum staleness that wait is short. Any error returns 0.
            indexSearcherReopenThread.waitForGeneration(reopenToken);
            IndexSearcher searcher = indexSearcherReferenceManager.acquire();
            try {
                // One hit is requested, as Lucene refuses zero; only totalHits is read.
                TopDocs docs = searcher.search(qry, 1);
                if (docs != null) {
                    // totalHits counts every match, not just the single hit collected: a query
                    // matching 250 documents returns 250.
                    outCount = docs.totalHits;
                }
                log.debug("count-search executed against lucene index returning {}" + outCount);
            } finally {
                indexSearcherReferenceManager.release(searcher);
            }
        } catch (IOException ioEx) {
            log.error("Error re-opening the index {}", ioEx);
        } catch (InterruptedException intEx) {
            log.error("The index writer periodically re-open thread has stopped", intEx);
        }
        return outCount;
    }

    @Override
    public List<Document> search(Query qry, Set<SortField> sortFields, int maxHits, boolean isReturnMatchCount, int startIndex) throws SearcherException {
        //no need to always initialize, but for now formatting to avoid null.
        LuceneOutputList outputDataMapList = new LuceneOutputList();
        FieldType fieldType = new FieldType();
        try {
            Monitor searchOperationMonitor = MonitorFactory.start("SearchIndex.searchOperation");
            indexSearcherReopenThread.waitForGeneration(reopenToken);
            IndexSearcher searcher = indexSearcherReferenceManager.acquire();
            try {
                // startIndex is 1-based; convert it to a 0-based offset
                int startingRecord = startIndex - 1;
                if (startingRecord < 0) {
                    startingRecord = 0;
                }

                // Collects enough top hits to cover the requested page. For startIndex 21 and
                // maxHits 10 the collector keeps 30, and topDocs(20, 10) returns ranks 21 to 30;
                // with only 25 matches it returns 5.
                TopScoreDocCollector collector = TopScoreDocCollector.create(startingRecord + maxHits);
                try {
                    searcher.search(qry, collector);
                } catch (IOException e) {
                    throw new SearcherException("Error while Search", e);
                }

                ScoreDoc[] hits = collector.topDocs(startingRecord, maxHits).scoreDocs;

                // When the page is empty, for instance startIndex past the last match, the list's
                // total match count stays 0 even though earlier matches exist.
                if (hits.length > 0) {
                    int totalResultCount = getTotalQueryMatchCount(collector, qry);

                    outputDataMapList.setTotalMatchCount(totalResultCount);

                    // The added field is stored only, and it goes on the returned Document object,
                    // not into the index.
                    fieldType.setStored(true);

                    for (ScoreDoc hit : hits) {
                        Document document = null;
                        try {
                            document = searcher.doc(hit.doc);
                            if (isReturnMatchCount) {
                                document.add(new Field("TotalMatchCount", Integer.toString(totalResultCount), fieldType));
                            }
                        } catch (IOException e) {
                            // A document that fails to load is logged and added as a null entry,
                            // so the list keeps one entry per hit.
                            log.error(e.getMessage());
                        }
                        outputDataMapList.add(document);
                    }
                }
            } finally {
                indexSearcherReferenceManager.release(searcher);
                searchOperationMonitor.stop();
            }
        } catch (IOException ioEx) {
            log.error("Error freeing the searcher.", ioEx);
        } catch (InterruptedException intEx) {
            log.error("The index writer periodically re-open thread has stopped", intEx);
        }
        return outputDataMapList;
    }

    /**
     * The collector counts every document it was offered, so this is the full match count, not the
     * page size.
     */
    private int getTotalQueryMatchCount(TopScoreDocCollector collector, Query query) {

        Monitor monitorQueryCount = MonitorFactory.start("SearchIndex.Lucene.totalQueryCount");

        try {
            int countValue = collector.getTotalHits();
            log.trace("[" + indexName + "]Total match count for query : " + query.toString() + " is = " + countValue);
            return countValue;
        } finally {
            monitorQueryCount.stop();
        }
    }

    /**
     * Merges the index down to the given number of segments.
     *
     * @param numberOfSegments
     * @throws IndexerException
     */
    @Override
    public void optimize(int numberOfSegments) throws IndexerException {
        //Basically that is a heavy operation merging the index segments.
        try {
            // Blocks until the index has been merged down to at most numberOfSegments segments;
            // the result becomes durable only after a commit.
            indexWriter.forceMerge(numberOfSegments);
            log.info("Lucene index merged into one segment, for index : " + indexName);
        } catch (IOException ioEx) {
            log.error("Error optimizing lucene index : " + indexName, ioEx);
            throw new IndexerException("Error optimizing lucene index : " + indexName, ioEx);
        }

    }

    @Override
    public void optimizeAndCommit() {
        try {
            // Commits through the writer directly rather than through commitDocuments, so no
            // backup is taken after the merge. Every failure is logged and swallowed.
            optimize(LuceneConstants.DEFAULT_MERGE_COUNT);
            indexWriter.commit();
        } catch (Exception e) {
            log.error("Error merging documents, results may contains atale values", e);
        }

    }

    @Override
    public void disposeAnddelete() throws IndexerException {
        // Disposal comes first so the writer and directory are closed and the lock released before
        // the index folders are deleted. The backup folder is deleted whenever its path is
        // non-null.
        disposeEngineInstance();
        LuceneIndexBuilderHelper.deleteIndexDir(indexBaseDir, indexName);
        if (indexBackupDir != null) {
            LuceneIndexBuilderHelper.deleteIndexDir(indexBackupDir, indexName);
        }
    }

    @Override
    public void disposeEngineInstance() {
        try {
            // Same shutdown order as close, except a writer close failure is rolled back without
            // logging, and the directory is then closed as well.
            indexSearcherReopenThread.interrupt();
            indexSearcherReopenThread.close();
            indexSearcherReferenceManager.close();
            try {
                indexWriter.close();
            } catch (IOException ioEx) {
                try {
                    indexWriter.rollback();
                } catch (IOException ioe) {
                    log.error("Error while roll back process.", ioe);
                }

            }
            //Closing the directory releases its lock
            luceneDirectory.close();
        } catch (IOException ioEx) {
            log.error("Error while unlocking or closing directory for the lucene index : " + indexName, ioEx);
        }
    }

    @Override
    public int getDocCount() {
        // Read from the writer rather than a searcher, so no wait for the reopen thread is needed.
        return indexWriter.numDocs();
    }

    @Override
    public void rollback() {
        try {
            // Discards every change since the last commit; a failure is logged, not thrown.
            indexWriter.rollback();
        } catch (IOException ioe) {
            log.error("Error while roll back process in Index : " + indexName, ioe);
        }

    }

    @Override
    public void finalize() throws Throwable {
        //Close the index writer when the instance is garbage-collected
        closeInstance();
        // Runs closeInstance when the instance is garbage-collected.
        super.finalize();
    }

    /**
     * The list search returns: one page of documents plus the total match count of the whole
     * query, set only when the page is non-empty.
     */
    public static class LuceneOutputList extends ArrayList<Document> {

        private int totalMatchCount;

        public void setTotalMatchCount(int totalMatchCount) {
            this.totalMatchCount = totalMatchCount;
        }

        public int getTotalMatchCount() {
            return totalMatchCount;
        }
    }

}
