/*
 * Manages one named Lucene index: it adds, updates and deletes documents through an IndexWriter
 * that is opened on first need, searches and counts through a SearcherManager created on first
 * need, and copies committed files to a backup directory. Every write method first calls
 * configureIndexWriter, which opens a writer in CREATE_OR_APPEND mode only while the
 * isIndexWriterClosed flag is set. Close, rollback and a failed open set that flag again. The
 * with-commit variants record final failures in the shared batchCommitException, which the batch
 * commitDocuments clears at its start and throws after its retry pass. When a backup directory is
 * given, a SnapshotDeletionPolicy keeps a commit's files in place while they are copied.
 */
package com.pb.spectrum.component.index.lucene;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.server.perfmon.Monitor;
import com.g1.dcg.server.perfmon.MonitorFactory;
import com.pb.spectrum.component.index.IndexEngineInstance;
import com.pb.spectrum.component.index.IndexerCreateException;
import com.pb.spectrum.component.index.IndexerDeleteException;
import com.pb.spectrum.component.index.IndexerException;
import com.pb.spectrum.component.index.IndexerUpdateException;
import com.pb.spectrum.component.index.es.IndexCommitException;
import com.pb.spectrum.component.index.es.IndexErrorDetail;
import com.pb.spectrum.component.index.lucene.builder.LuceneConstants;
import com.pb.spectrum.component.index.lucene.builder.LuceneIndexBuilderHelper;
import com.pb.spectrum.component.index.search.SearcherException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.KeepOnlyLastCommitDeletionPolicy;
import org.apache.lucene.index.SnapshotDeletionPolicy;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.SearcherManager;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.store.Directory;

public class LuceneNonNRTEngineInstance implements IndexEngineInstance {

  /**
   * Name of the writer lock file in the index directory; close deletes it by path and the backup
   * copy skips it.
   */
  private static final String WRITE_LOCK_FILE = "write.lock";
  private static final Log log = LogFactory.getLog(LuceneNonNRTEngineInstance.class);
  private final String indexName;
  /**
   * Index files live under indexBaseDir/indexName and backups under indexBackupDir/indexName; both
   * paths are built by joining the parts with '/'.
   */
  private final String indexBaseDir;
  private final String indexBackupDir;
  private Directory luceneDirectory;
  private IndexWriter indexWriter = null;
  private SearcherManager searcherManager = null;
  /**
   * True whenever no writer is open. configureIndexWriter builds a new writer only while this is
   * true, and it starts true so the first write opens one.
   */
  private boolean isIndexWriterClosed = true;
  /**
   * Set only by close, from numDocs just before the writer closes; it stays 0 until a close reads
   * it.
   */
  private int totalDocCount;
  /**
   * Non-null only when a backup directory was given. It then becomes the writer's deletion policy,
   * wrapping keep-only-last-commit, so a snapshot keeps its commit's files from deletion until it
   * is released.
   */
  private SnapshotDeletionPolicy snapShotter = null;
  private Analyzer analyzer = null;
  /**
   * Holds the error details of documents that failed every retry. It is shared across calls,
   * cleared only at the start of the batch commitDocuments, and thrown from there.
   */
  IndexCommitException batchCommitException = new IndexCommitException();

  /**
   * The writer is not opened here but on the first write. The snapshot policy is created only for
   * a non-blank backup directory.
   */
  public LuceneNonNRTEngineInstance(String indexName, String indexBaseDir, Analyzer analyzer, Directory luceneDirectory, int maxDiskChunkSize, String indexBackupDir) {
    this.indexName = indexName;
    this.indexBaseDir = indexBaseDir;
    this.luceneDirectory = luceneDirectory;
    this.indexBackupDir = indexBackupDir;
    this.analyzer = analyzer;
    if(!StringUtil.isBlank(indexBackupDir)){
      this.snapShotter = new SnapshotDeletionPolicy(new KeepOnlyLastCommitDeletionPolicy());
    }
  }

  /**
   * The batch commitDocuments calls this for each document when the mode is neither
   * UPDATE_OR_APPEND nor DELETE. An IOException on attempts 0 to 2 is swallowed and the loop tries
   * again.
   */
  public void indexDocWithCommit(Document doc) throws IndexerUpdateException {
    // Up to four attempts, j = 0 to 3. An IOException on the last attempt is recorded in the
    // shared batch exception instead of being thrown, so the caller sees it only when that
    // exception is thrown. Once added, the document is not added again by a later attempt.
    boolean isAdded = false;
    for (int j = 0; j <= 3; j++) {
      try {
        // The open sits inside the try, so a failure to open the writer also counts as a failed
        // attempt.
        configureIndexWriter(true);
        if (!isAdded) {
          indexWriter.addDocument(doc);
          isAdded = true;
        }
        log.trace("document added in the Index, doc : " + doc);
        // prepareCommit runs the first phase of Lucene's two-phase commit and commit completes it.
        // The commit covers every pending change in the writer, not just this document.
        indexWriter.prepareCommit();
        indexWriter.commit();
        // The loop ends after the first successful commit, so later attempts run only after a
        // failure.
        break;
      } catch (IOException ioEx) {
          if(j == 3){
          log.error("Error while adding the doc: " + doc, ioEx);
              Map record = docToMap(doc);
              batchCommitException.addErrorDetail(new IndexErrorDetail(ioEx.getMessage(), record));
          }
      } 
        
    }
  }

  @Override
  public void indexDocWithoutCommit(Document doc) throws IndexerException {
    // The monitor times each add under this name; stop sits in finally so the timing ends even on
    // failure.
    Monitor monitor = MonitorFactory.start("SearchIndex.addDocument");
    try {
      configureIndexWriter(true);
      // The document stays pending in the writer until a commit. A failure is thrown at once as
      // IndexerCreateException, with no retry.
      indexWriter.addDocument(doc);
      log.trace("document added in the Index, doc : " + doc);
    } catch (IOException ioEx) {
      log.error("Error while adding the doc: " + doc, ioEx);
      throw new IndexerCreateException("Error while adding the doc: " + doc, ioEx);
    } finally {
      monitor.stop();
    }
  }

  /**
   * Does nothing while a writer is open, so isUpdateMode only matters for the call that opens one.
   * CREATE would replace any existing index, while CREATE_OR_APPEND keeps it. Every call in this
   * class passes true.
   */
  private void configureIndexWriter(boolean isUpdateMode) throws IOException {
    if (isIndexWriterClosed) {
      Monitor monitor = MonitorFactory.start("SearchIndex.LuceneNonNRTEngineInstance.configureIndexWriter");
      try {
        IndexWriterConfig writerConfig = new IndexWriterConfig(analyzer);
        String mode;
        if (isUpdateMode) {
          writerConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
          mode = "CREATE_OR_APPEND";
        } else {
          writerConfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
          mode = "CREATE";
        }
        // The constructor creates the snapshot policy under the same non-blank test, so both
        // conditions hold together.
        if (snapShotter != null && !StringUtil.isBlank(indexBackupDir)) {
          writerConfig.setIndexDeletionPolicy(snapShotter);
        }

        // Opening the writer takes the directory's write lock; failing to get it surfaces as an
        // IOException in the catch below.
        indexWriter = new IndexWriter(luceneDirectory, writerConfig);
        isIndexWriterClosed = false;
        log.debug("LuceneNonNRTEngineInstance has been created with Mode [" + mode + "] for index :" + indexName);
      } catch (IOException e) {
        // On failure the flag and the field are reset so the next call tries to open again. The
        // error is rethrown as an IOException so callers' own IOException handlers deal with it.
        isIndexWriterClosed = true;
        indexWriter = null;
        log.error("Error while creating Lucene IndexWriter for the Index : " + indexName, e);
        throw new IOException("Error while creating Lucene IndexWriter for the Index : " + indexName, e);
      } finally {
        monitor.stop();
      }
    }
  }

  @Override
  public void reIndexDocWithCommit(Term recordIdTerm, Document doc) {
    for (int j = 0; j <= 3; j++) {
      try {
        configureIndexWriter(true);
        indexWriter.updateDocument(recordIdTerm, doc);
        log.trace("document re-indexed : " + recordIdTerm.text());
        indexWriter.prepareCommit();
        indexWriter.commit();
        break;
      } catch (IOException ioEx) {
          if(j == 3){
            log.error("Error while updating the doc: " + doc, ioEx);
            Map record = docToMap(doc);
            batchCommitException.addErrorDetail(new IndexErrorDetail(ioEx.getMessage(), record));
          }
        }
    }
  }

  @Override
  public void reIndexDocWithoutCommit(Term recordIdTerm, Document doc) throws IndexerUpdateException {
    Monitor monitor = MonitorFactory.start("SearchIndex.updateDoc");
    try {
      configureIndexWriter(true);
      // A failure is thrown at once as IndexerUpdateException; there is no retry and no commit.
      indexWriter.updateDocument(recordIdTerm, doc);
      log.trace("document re-indexed : " + recordIdTerm.text());
    } catch (IOException ioEx) {
      log.error("Error while updating the doc: " + doc, ioEx);
      throw new IndexerUpdateException("Error while updating the doc: " + doc, ioEx);
    } finally {
      monitor.stop();
    }
  }
  
    /**
     * The record of an error detail: each field of the document with its value.
     */
    public Map docToMap(Document doc) {
        Map record = new HashMap();
        for (IndexableField field : doc.getFields()) {
            // A later field with the same name overwrites an earlier one, so only the last value
            // of a repeated field is kept. stringValue is null for fields without a string value,
            // such as binary ones.
            record.put(field.name(), field.stringValue());
        }
        return record;
    }

  @Override
  public void unIndexDocWithoutCommit(Term idTerm) throws IndexerDeleteException {
    try {
      configureIndexWriter(true);
      // Every document containing idTerm is removed, not just one, and the delete stays pending
      // until a commit.
      indexWriter.deleteDocuments(idTerm);
      log.trace("Term matching records un-indexed from lucene" + idTerm.field() + " : " + idTerm.text());
    } catch (IOException ioEx) {
      log.error("Error while deleting the doc with Key Field : " + idTerm.field(), ioEx);
      throw new IndexerDeleteException("Error while deleting the doc with Key Field : " + idTerm.field(), ioEx);
    }
  }

  @Override
  public void unIndexDocWithCommit(Term idTerm) throws IndexerException {
    try {
      configureIndexWriter(true);
      indexWriter.deleteDocuments(idTerm);
      log.trace("document deleted : " + idTerm.text());
    } catch (IOException ioEx) {
      log.error("Error while deleting the doc with Key Field : " + idTerm.field(), ioEx);
      throw new IndexerDeleteException("Error while deleting the doc with Key Field : " + idTerm.field(), ioEx);
    } finally {
      // The finally block calls the no-argument commitDocuments, whose body is empty, so the
      // delete stays pending in the writer until a later commit or close.
      commitDocuments();
    }
  }

  @Override
  public List<Document> search(final Query qry, Set<SortField> sortFields, int maxHits, boolean isReturnMatchCount, int startIndex) throws SearcherException,IndexerException{
    // The value -1 means no count was computed. It is replaced only when isReturnMatchCount is set
    // and the page has at least one hit.
    int totalResultCount = -1;

    // All TotalMatchCount fields share this one FieldType, which is marked stored only when counts
    // are requested. The fields are added to the loaded Document objects only; the index is not
    // changed.
    FieldType fieldType = new FieldType();
      if (searcherManager == null) {
          //to make sure the index exist before trying to create resource
          LuceneIndexBuilderHelper.checkIfIndexExist(indexBaseDir, indexName);
          try {
              // With a null factory the manager uses the default searcher factory and opens a
              // reader on the last commit. It sees only committed changes, and
              // refreshSearcherManager's maybeRefresh picks up later ones.
              searcherManager = new SearcherManager(luceneDirectory, null);
          } catch (IOException e) {
              log.error("Exception while creating SearcherManager for index : " + indexName, e);
              throw new SearcherException("Exception while creating SearcherManager for index : " + indexName + "Make sure that index nas been created and not corrupted.", e);
          }
      }
    List<Document> outputDataMapList = new ArrayList();
    try {
      Monitor monitor = MonitorFactory.start("SearchIndex.searchOperation");
      IndexSearcher searcher = searcherManager.acquire();
      try {
        // startIndex is 1-based: startIndex 11 skips 10 hits. Any value below 1 starts at the top
        // hit. The collector must hold n + maxHits hits for topDocs(n, maxHits) to return a full page.
        int n = startIndex - 1;
        if(n < 0)
            n = 0;
        TopScoreDocCollector collector =  TopScoreDocCollector.create(n + maxHits);
        try {
          searcher.search(qry, collector);
        } catch (IOException e) {
          throw new SearcherException("Error while Search", e);
        }
        // If 15 documents match with startIndex 11 and maxHits 10, topDocs(10, 10) returns 5 hits.
        // With 10 or fewer matches it returns none and the list stays empty.
        ScoreDoc[] hits = collector.topDocs(n,maxHits).scoreDocs;
        if (hits.length > 0) {
          if (isReturnMatchCount) {
            // The collector's total counts every match of the query, including those beyond the
            // page.
            totalResultCount = getTotalQueryMatchCount(collector, qry);
            fieldType.setStored(true);
          }
          for (ScoreDoc hit : hits) {
            Document document = null;
            try {
              document = searcher.doc(hit.doc);
              if (isReturnMatchCount) {
                // Each returned document gets the same total as a string field named
                // TotalMatchCount.
                document.add(new Field("TotalMatchCount", Integer.toString(totalResultCount), fieldType));
              }
            } catch (IOException e) {
              // A failed load is only logged, and null is added to the list in that hit's place.
              log.error(e.getMessage());
            }
            outputDataMapList.add(document);
          }
        }

      } finally {
        // The searcher goes back to the manager even when the search throws SearcherException.
        searcherManager.release(searcher);
        monitor.stop();
      }
    } catch (IOException ioEx) {
      log.error("Error freeing the searcher.", ioEx);
    }
    return outputDataMapList;
  }

  /**
   * Reads the total from the collector that search has already filled; the query is used only in
   * the trace message.
   */
  private int getTotalQueryMatchCount(TopScoreDocCollector collector, Query query) {
    Monitor monitor = MonitorFactory.start("SearchIndex.Lucene.totalQueryCount");
    try {
    int countValue = collector.getTotalHits();
    log.trace("[" + indexName + "]Total match count for query : " + query.toString() + " is = " + countValue);
    return countValue;
    } finally {
      monitor.stop();
    }
    
  }

  @Override
  public void close() {
    try {
      configureIndexWriter(true);
      try {
          if (!isIndexWriterClosed && indexWriter != null) {
            // numDocs is read first because a closed writer can no longer answer it.
            totalDocCount = indexWriter.numDocs();
            indexWriter.close();
          }
      } catch (AlreadyClosedException ex){
          log.debug("AlreadyClosedException while fetching the total number of docs in index. " + ex);
      }
    } catch (IOException ioe) {
        log.debug("Error while closing the index. Trying roll back for : " + indexName, ioe);
        try {
            // indexWriter is null here if opening the writer failed; there is nothing to roll back.
            if (indexWriter != null)
                indexWriter.rollback();
        } catch (IOException ex) {
            log.debug("Error while roll back process.", ex);
      } 
      
    } finally {
        try{
          // The lock file is removed by path, not through Lucene, and only when the index
          // directory exists and the file is writable. A failed delete is only logged.
          File f = new File(indexBaseDir + "/" + indexName);
          if (f.exists() && f.isDirectory()) {
              File lockFile = new File(indexBaseDir + "/" + indexName + "/" + WRITE_LOCK_FILE);
              if (lockFile.canWrite()) {
                  boolean isdeleted = lockFile.delete();
                  if(!isdeleted){
                      log.debug("can't able to delete the file: " + lockFile);
                  }
              }
          }
        }catch(Exception ioe){
            log.debug("Error while unlocking the lucene index : " + indexName, ioe);
        }
                
          // These resets run even after a failed close or rollback, so the next write opens a
          // fresh writer.
          isIndexWriterClosed = true;
          indexWriter = null;
    }
  }

  /**
   * Does nothing until search or count has created the manager. If the index directory is missing,
   * it waits two seconds, checks once more, and then gives up without an error. An interrupt
   * during the wait is logged and the method returns without refreshing.
   */
  public void refreshSearcherManager() throws IndexerException {
    try {
      if (searcherManager != null){
          if (LuceneIndexBuilderHelper.isIndexDirExist(indexBaseDir, indexName)){
              searcherManager.maybeRefresh();
          } else {
            log.info("Index directory doesn't exist yet, will try again in 2 seconds ...");
            Thread.sleep(2000);
            if (LuceneIndexBuilderHelper.isIndexDirExist(indexBaseDir, indexName)){
                searcherManager.maybeRefresh();
            }else{
                log.info("Index directory doesn't exist yet, give up !");
            }
          }
      }
    } catch (IOException e) {
      throw new IndexerException("Unable to refesh the searcherManager for Index :" + indexName, e);
    } catch (InterruptedException e) {
        log.debug("Exception while refeshing the searcherManager for Index : " + indexName, e);
    }
  }

  @Override
  public void truncate() throws IndexerException {
    try {
        configureIndexWriter(true);
        if (!isIndexWriterClosed) {
            indexWriter.deleteAll();
            log.debug("lucene index truncated");
        } else {
            log.debug("lucene index can't truncated as index is Closed for index : " + indexName);
        }
    } catch (IOException ioEx) {
      log.error("Error truncating lucene index : ", ioEx);
      throw new IndexerException("Error truncating lucene index : " + indexName, ioEx);
    }finally{
        commitDocuments();
    }
  }

  /**
   * Both unIndexDocWithCommit and truncate call this from their finally blocks.
   */
  @Override
  public void commitDocuments() throws IndexerException {
    // Intentionally Left Blank
  }

  /**
   * This overload also has an empty body; the overload taking terms and documents does the commit.
   */
  @Override
  public void commitDocuments(ArrayList records, String mode) throws IndexerException {
  }

  @Override
  public long count(Query qry) {
    long outCount = 0;
    try {
      // Like search, count creates the searcher manager when it is the first to need it.
      if (searcherManager == null) {
        searcherManager = new SearcherManager(luceneDirectory, null);
      }
      IndexSearcher searcher = searcherManager.acquire();
      try {
        // One hit is asked for, as Lucene refuses zero; only the total hit count is read.
        TopDocs docs = searcher.search(qry, 1);
        if (docs != null) {
          outCount = docs.totalHits;
        }
        log.debug("count-search executed against lucene index returning : " + outCount);
      } finally {
        searcherManager.release(searcher);
      }
    } catch (IOException ioEx) {
      log.error("Error re-opening the index :", ioEx);
    }
    return outCount;
  }

  @Override
  public void optimize(int numberOfSegments) throws IndexerException {
    try {
      // Opens the writer first when none is open, as the write calls do. The log text says one
      // segment, but the merge target is numberOfSegments.
      configureIndexWriter(true);
      // forceMerge waits for the merge to finish, and the result is not committed here. A
      // numberOfSegments below 1 makes forceMerge throw IllegalArgumentException, which is not
      // caught.
      indexWriter.forceMerge(numberOfSegments);
      log.info("Lucene index merged into one segment, for index : " + indexName);
    } catch (IOException ioEx) {
      log.error("Error optimizing lucene index : " + indexName, ioEx);
    }
  }

  /**
   * Commits the writer's pending changes and, when a backup directory is set, copies the commit's
   * files to indexBackupDir/indexName. recordIdTermList and docList are read in parallel by index,
   * and only when the first commit fails with an IOException. A closed or absent writer gives an
   * IndexerException.
   */
  @Override
  public void commitDocuments(ArrayList<Term> recordIdTermList,ArrayList<Document> docList,String mode) throws IndexerException {
    Monitor monitor = MonitorFactory.start("SearchIndex.commit");
    // Clearing first keeps details from earlier batches out of this one; the retry methods add new
    // ones.
    batchCommitException.clearList();
    try {
      if (indexWriter != null && !isIndexWriterClosed) {
        try{
          indexWriter.prepareCommit();
          indexWriter.commit();
        }catch (IOException ioEx) {
          // A disk-full or lost-network message stops the batch with no retry. Pending changes are
          // rolled back, which also closes the writer, and an IndexerException carrying the
          // message is thrown.
          if(ioEx.getMessage().contains("not enough space") || ioEx.getMessage().contains("The specified network name is no longer available")){
              try{
                  indexWriter.rollback();
                      }catch (IOException e)  
                        {
                            log.error("Rollback operation failed due to: "+e.getMessage());
                        }
            throw new IndexerException(ioEx.getMessage() + ". Due to this issue, the operation could not be completed sucessfully. Please resolve this before trying again.");
          }
            log.debug("Error while prepare commit process." ,ioEx);   
            log.debug("Retrying now...");   
            // Any other IOException retries each document by mode. UPDATE_OR_APPEND reindexes it
            // by its term, DELETE records it as failed without retrying, and any other mode adds
            // it again. For example, a three-document UPDATE_OR_APPEND batch calls
            // reIndexDocWithCommit three times, each with up to four attempts.
            for (int i = 0; i<docList.size(); i++ ){
                if("UPDATE_OR_APPEND".equals(mode)){
            reIndexDocWithCommit(recordIdTermList.get(i),docList.get(i) );
                }else if ("DELETE".equals(mode)){
                    Document doc = docList.get(i);
                    Map record = docToMap(doc);
                    batchCommitException.addErrorDetail(new IndexErrorDetail(ioEx.getMessage(), record));
          }
                else {
                indexDocWithCommit(docList.get(i));
            }
            }
            // The batch exception is thrown after a retry pass only when a document failed again.
            if (!batchCommitException.getErrorDetails().isEmpty())
              throw batchCommitException;
        }
        // Backup runs only after a successful commit, or after a retry pass in which no document
        // failed.
        if(!StringUtil.isBlank(indexBackupDir) && snapShotter != null){
          Monitor backupMonitor = MonitorFactory.start("SearchIndex.Backup");
          IndexCommit cp = null;
          try {
            // The snapshot pins the last commit so its files are not deleted while they are
            // copied; the finally block releases it.
            cp = snapShotter.snapshot();
            Collection<String> fileNames = cp.getFileNames();
            File fileDest;
            File fileSource;
            File destDirectory = new File(indexBackupDir + "/" + indexName);
            File sourceDirectory = new File(indexBaseDir + "/" + indexName);
            if(!destDirectory.exists() || !destDirectory.isDirectory()){
              destDirectory.mkdirs();
            }
            File[] destFilesToCheck = destDirectory.listFiles();
            String[] destFileNames = destDirectory.list();
            List<String> destFileNamesList = Arrays.asList(destFileNames);
            // Backup files whose names no longer appear in the source directory are deleted first,
            // so files dropped from the index are dropped from the backup too.
            for(int j = 0; j < destFilesToCheck.length;j++){
              removeifNotExists(destFilesToCheck[j],sourceDirectory);
            }
            // The file named by LuceneConstants.SEGMENTS_GEN_FILE is copied on every backup,
            // overwriting any earlier copy; if it is missing, that is only logged.
            fileDest = new File(indexBackupDir + "/" + indexName + "/" + LuceneConstants.SEGMENTS_GEN_FILE);
            fileSource = new File(indexBaseDir + "/" + indexName + "/" + LuceneConstants.SEGMENTS_GEN_FILE);
            if(fileSource != null && fileSource.exists()){
                if (fileSource.getName().equalsIgnoreCase(fileDest.getName())) {
                  copyFile(fileSource, fileDest);
              }
            } else {
                log.error("File segments.gen not exist at : " + indexBaseDir + "/" + indexName);
            }
            // Other commit files are copied only when their name is not yet in the backup, since
            // Lucene does not rewrite an index file under the same name. write.lock is never
            // copied.
            for (String name : fileNames) {
              if (!name.equals(WRITE_LOCK_FILE) && !destFileNamesList.contains(name)) {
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
            snapShotter.release(cp);
            backupMonitor.stop();
          }
        }
      } else {
        throw new IndexerException("indexWriter is null or closed.");
      }
    } catch (IOException ioEx) {
      // Only an IOException that the inner handlers do not catch, such as one from releasing the
      // snapshot, reaches here. It is logged and the writer is rolled back.
      try{
        log.debug("Trying rollback. Error while commiting changes to Lucene inddex for : " + indexName, ioEx);
        indexWriter.rollback();
      }catch(IOException ioe){
        log.debug("Error while roll back process.", ioe);
      }
    }finally {
      monitor.stop();
    }
  }

  /**
   * The streams are closed even if a read or write throws. A zero-length read also ends the copy.
   */
  private static void copyFile(File source, File dest) throws IOException {
    try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(dest)) {
      byte[] buf = new byte[1024];
      int len;
      // read returns -1 at end of file, and each write is at most 1024 bytes. FileOutputStream
      // replaces any existing destination content.
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    }
  }

  /**
   * Deletes removeThis when no file of the same name is in checkThisDirectory. The check is by
   * name only, so a file whose content changed is kept, and a failed delete is ignored.
   */
  private void removeifNotExists(File removeThis, File checkThisDirectory) {
    String[] checkThisDirectoryFiles = checkThisDirectory.list();

    List<String> sourceName = Arrays.asList(checkThisDirectoryFiles);
    if (!sourceName.contains(removeThis.getName())) {
      removeThis.delete();
    }
  }

  @Override
  public void disposeAnddelete() throws IndexerException {
    disposeEngineInstance();
    LuceneIndexBuilderHelper.deleteIndexDir(indexBaseDir, indexName);
    if (indexBackupDir != null) {
      LuceneIndexBuilderHelper.deleteIndexDir(indexBackupDir, indexName);
    }
  }

  @Override
  public void disposeEngineInstance() {
    try {
      if(searcherManager != null){
          searcherManager.close();
      }
    } catch (IOException e) {
      log.error("Error while closing searcherManager for index :" + indexName, e);
    }
    try {
      if (!isIndexWriterClosed) {
          indexWriter.close();
      }
    } catch (IOException ioe) {
      log.error("Error while closing the index. Trying roll back", ioe);
      try {
            indexWriter.rollback();
      } catch (IOException ex) {
        log.debug("Error while roll back process.", ex);
      } 
    } 
  }

  @Override
  public void rollback() {
    try {
      // Rollback discards uncommitted changes and closes the writer, so the closed flag is set and
      // the next configureIndexWriter call opens a new one.
      configureIndexWriter(true);
      // If no writer was open, the one just opened is rolled back at once with nothing pending to
      // discard.
      indexWriter.rollback();
      isIndexWriterClosed = true;
    } catch (IOException ioe) {
      log.error("Error while roll back process in Index : " + indexName, ioe);
    }
  }

  @Override
  public int getDocCount() {
    return totalDocCount;
  }

    @Override
    public void optimizeAndCommit() {
        try {
            // optimize merges the index down to one segment before committing. Any failure is
            // only logged.
            optimize(LuceneConstants.DEFAULT_MERGE_COUNT);
            // The commit still runs when optimize has only logged an error. Any exception here,
            // checked or not, is caught below and only logged.
            indexWriter.commit();
        } catch (Exception e) {
            log.error("Error merging documents, results may contains atale values");
        }
    }
}
