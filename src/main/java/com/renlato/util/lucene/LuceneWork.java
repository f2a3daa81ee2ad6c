/*
 * Maintains three on-disk Lucene indexes (directories, pictures and videos) under the res folder
 * of AppConfig.baseDir, all analyzed with IKAnalyzer. createIndex wipes and refills all three from
 * the DAOs on a three-thread pool and commits once every document has been added. The per-record
 * update and delete methods open a short-lived IndexWriter on the shared Directory objects and
 * close it. The query methods open a DirectoryReader on the same Directory, so they see whatever
 * was last committed. Writer-opening methods are synchronized on the instance so two writers never
 * hold the same index at once.
 */
package com.renlato.util.lucene;

import dao.DirDao;
import dao.SFileDao;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.renlato.AppConfig;
import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.pojo.Dircell;
import com.renlato.pojo.SFile;
import com.renlato.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.MultiFieldQueryParser;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * Keeps three Lucene indexes on disk under AppConfig.baseDir/res: one for directories, one for
 * pictures and one for videos. All of them are analyzed with IKAnalyzer, and the class can rebuild
 * them in full, search them, and update or delete single entries. One writer at a time: a rebuild
 * closes and reopens the directories that single updates write to.
 */
public class LuceneWork {
		Logger logger=Logger.getLogger(this.getClass());
		
		private String indexDir_PIC=AppConfig.baseDir+File.separator+"res"+File.separator+"index_pic";	//索引存放地址
		private String indexDir_DIR=AppConfig.baseDir+File.separator+"res"+File.separator+"index_dir";	//索引存放地址
		private String indexDir_VEDIO=AppConfig.baseDir+File.separator+"res"+File.separator+"index_vedio";	//索引存放地址

		/**
		 * Passed to every IndexWriterConfig and MultiFieldQueryParser below, so indexing and query
		 * parsing use the same Lucene 4.7 behaviour.
		 */
		private static final Version VERSION =Version.LUCENE_47;	//lucene版本
		
		/**
		 * Opened in the constructor and replaced by createIndex; readers and writers in every
		 * other method use whichever Directory these fields hold at the time.
		 */
		private Directory directoryDIR;
		private Directory directoryPIC;
		private Directory directoryVEDIO;
	
		private Analyzer analyzer;
		private static LuceneWork lw;
		/**
		 * yyyyMMdd is used both for the stored dirUsetime value and for the day keys built in
		 * queryTimeFile, so the stored and searched day strings have the same shape.
		 */
		private SimpleDateFormat format=new SimpleDateFormat("yyyyMMdd");
		/**
		 * Replaced with fresh lists on each queryTimeFile call, not cleared, so a list taken from
		 * a getter earlier keeps its old contents.
		 */
		private List<SFile> result_file;
		private List<Dircell> result_dir;
		/**
		 * Lazily created shared instance; synchronized so concurrent first calls cannot build two.
		 * The constructor stays public, and main builds its own instance.
		 */
		public static synchronized LuceneWork getIntance(){
			if(lw==null){
				lw=new LuceneWork();
			}
			return lw;
		}
		
		/**
		 * Creates any missing index folders before FSDirectory.open. On IOException the trace is
		 * printed and the later fields, including the analyzer, stay null.
		 */
		public LuceneWork(){
			result_file=new ArrayList<SFile>();
			result_dir=new ArrayList<Dircell>();
			
			try {
				//初始化索引目录
				File picindex=new File(indexDir_PIC);
				File dirindex=new File(indexDir_DIR);
				File vedioindex=new File(indexDir_VEDIO);
				
				if(!picindex.exists()){
					picindex.mkdirs();
				}
				if(!dirindex.exists()){
					dirindex.mkdirs();
				}
				if(!vedioindex.exists()){
					vedioindex.mkdirs();
				}
				//索引文件保存在磁盘上
				directoryDIR=FSDirectory.open(new File(indexDir_DIR));
				directoryPIC=FSDirectory.open(new File(indexDir_PIC));
				directoryVEDIO=FSDirectory.open(new File(indexDir_VEDIO));
				
				//这里使用分词器
				analyzer=new IKAnalyzer();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Closes the Directory if present; the caller reassigns its own field afterwards, as
		 * createIndex does right after calling this.
		 */
		private void closeDirectory(Directory d) throws IOException{
			if(null!=d){
				d.close();
				d=null;
			}
		}
		
		//将dir转换成对应document对象
		private Document dirDocument(final Dir dir){
			// Names and remarks are TextFields, so IKAnalyzer tokenizes them for search. Ids,
			// vtype and the use date are StringFields, indexed as one exact term, which is what
			// the Term-based update and delete methods match on.
			Document document=new Document();
			document.add(new TextField("dirName", dir.getName(),Field.Store.YES));
			document.add(new TextField("dirRemark", Strings.nullToEmpty(dir.getRemark()),Field.Store.YES));
			document.add(new StringField("dirId", String.valueOf(dir.getId()),Field.Store.YES));
			document.add(new StringField("vtype", String.valueOf(dir.getVtype()),Field.Store.YES));
			// A missing last-use date is stored as an empty string, so such directories can never
			// match a day key in queryTimeFile.
			document.add(new StringField("dirUsetime",dir.getLastuse()==null?"":format.format(dir.getLastuse()), Field.Store.YES));
			
			final ArrayList<DirExt> exts = dir.getPicext();
			// Joins key names and shown values with "#" and no trailing separator. For example,
			// two exts with key names a and b give dirKey "a#b". With no exts, neither field is
			// added, and doc.get returns null for them later.
			if(exts!=null&&exts.size()>0){
				StringBuffer key=new StringBuffer();
				StringBuffer va=new StringBuffer();
				for(int i=0;i<exts.size();i++) {
					DirExt pd=exts.get(i);
					if(i==(exts.size()-1)){
						key.append(pd.getKeyname());
						va.append(pd.getValueshow());
					}else{
						key.append(pd.getKeyname()+"#");
						va.append(pd.getValueshow()+"#");
					}
				}
				document.add(new TextField("dirKey",key.toString(),Field.Store.YES));
				document.add(new TextField("dirVal",va.toString(),Field.Store.YES));
			}
			return document;
		}
		
		//将vedio转换成对应document对象
		private Document vedioDocument(final SFile file){
			Document document=new Document();
			// The path is stored as one untokenized term, and the file name without extension is
			// added separately as analyzed text so that parts of the name can be searched.
			document.add(new StringField("vedioPath", file.getFpath(),Field.Store.YES));
			document.add(new TextField("vedioRemark", Strings.nullToEmpty(file.getRemark()),Field.Store.YES));
			document.add(new TextField("vedioFName", Files.getNameWithoutExtension(file.getFpath()), Field.Store.YES));
			document.add(new TextField("vedioVName", file.getVname(), Field.Store.YES));
			document.add(new StringField("vedioId", String.valueOf(file.getId()), Field.Store.YES));
			document.add(new StringField("vedioVId", String.valueOf(file.getVid()),Field.Store.YES));
			document.add(new StringField("vedioVtype", String.valueOf(file.getVtype()), Field.Store.YES));
			document.add(new StringField("vedioUsetime", Strings.nullToEmpty(file.getUsetime()), Field.Store.YES));
			
			// One DAO lookup per file for its parent directory; file.getVid() must not be null.
			// Unlike dirDocument, every entry gets a trailing "#", so a and b give "a#b#".
			Dir dir =DirDao.getInstance().findById(file.getVid().intValue());
			if(dir!=null){
				StringBuffer key=new StringBuffer();
				StringBuffer va=new StringBuffer();
				for (DirExt kv : dir.getPicext()) {
					key.append(kv.getKeyname()+"#");
					va.append(kv.getValueshow()+"#");
				}
				// Store.NO makes the parent directory's keys and values searchable but not
				// returned with hits; queryFile never reads them back.
				document.add(new TextField("vedio_dirKey", key.toString(),Field.Store.NO));
				document.add(new TextField("vedio_dirVal", va.toString(),Field.Store.NO));
			}
			
			return document;
		}
		
		//将pic转换成对应document对象
		private Document picDocument(final SFile file){
			// Same layout as vedioDocument with pic-prefixed field names, so queryFile and
			// queryTimeFile can switch indexes just by switching the prefix.
			Document document=new Document();
			document.add(new StringField("picPath", file.getFpath(),Field.Store.YES));
			document.add(new TextField("picRemark", Strings.nullToEmpty(file.getRemark()),Field.Store.YES));
			document.add(new TextField("picFName", Files.getNameWithoutExtension(file.getFpath()), Field.Store.YES));
			document.add(new TextField("picVName", file.getVname(), Field.Store.YES));
			document.add(new StringField("picId", String.valueOf(file.getId()),Field.Store.YES));
			document.add(new StringField("picVId", String.valueOf(file.getVid()),Field.Store.YES));
			document.add(new StringField("picVtype", String.valueOf(file.getVtype()), Field.Store.YES));
			document.add(new StringField("picUsetime", Strings.nullToEmpty(file.getUsetime()), Field.Store.YES));
			
			//定义目录扩展属性
			StringBuffer key=new StringBuffer();
			StringBuffer va=new StringBuffer();
			Dir dir=DirDao.getInstance().findById(file.getVid().intValue());
			if(dir!=null){
				for (DirExt kv : dir.getPicext()) {
					key.append(kv.getKeyname()+"#");
					va.append(kv.getValueshow()+"#");
				}
				document.add(new TextField("pic_dirKey", key.toString(),Field.Store.NO));
				document.add(new TextField("pic_dirVal", va.toString(),Field.Store.NO));
			}

			return document;
		}
		
		//创建索引 只索引关键属性
		public synchronized void createIndex() throws IOException, SQLException, InterruptedException{
			//索引写入器配置信息
			IndexWriterConfig dirconfig=new IndexWriterConfig(VERSION,analyzer);
			// 48 MB of RAM buffering before a flush, and non-compound segment files, chosen for
			// bulk loading. CREATE_OR_APPEND opens the existing index; the old content is removed
			// by deleteAll below rather than by CREATE mode.
			dirconfig.setRAMBufferSizeMB(48);//48mb
			dirconfig.setUseCompoundFile(false);
			dirconfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			
			IndexWriterConfig picconfig=new IndexWriterConfig(VERSION,analyzer);
			picconfig.setRAMBufferSizeMB(48);//48mb
			picconfig.setUseCompoundFile(false);
			picconfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			
			IndexWriterConfig vedioconfig=new IndexWriterConfig(VERSION,analyzer);
			vedioconfig.setRAMBufferSizeMB(48);//48mb
			vedioconfig.setUseCompoundFile(false);
			vedioconfig.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
			
			// The Directory fields are closed and reopened before the writers are built, so all
			// later readers and single-entry writers use these new instances.
			closeDirectory(directoryPIC);
			closeDirectory(directoryDIR);
			closeDirectory(directoryVEDIO);
			
			//索引写入器
			directoryDIR=FSDirectory.open(new File(indexDir_DIR));
			directoryPIC=FSDirectory.open(new File(indexDir_PIC));
			directoryVEDIO=FSDirectory.open(new File(indexDir_VEDIO));
			final IndexWriter dirwriter=new IndexWriter(directoryDIR, dirconfig);
			final IndexWriter picwriter=new IndexWriter(directoryPIC, picconfig);
			final IndexWriter vediowriter=new IndexWriter(directoryVEDIO, vedioconfig);
			
			//清除旧索引
			dirwriter.deleteAll();
			picwriter.deleteAll();
			vediowriter.deleteAll();

			//多线程添加索引
			ExecutorService executor=Executors.newFixedThreadPool(3);
			final List<Dir> dirs=DirDao.getInstance().findAllWithExts();
			// Counts one per record; a null list gives a zero count, so the await below returns at
			// once.
			final CountDownLatch dirlatch=new CountDownLatch(dirs==null?0:dirs.size());
			
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if(dirs!=null){
						for(Dir dir : dirs){
							Document document =dirDocument(dir);
							try {
								dirwriter.addDocument(document);
							} catch (IOException e) {}
							// The countdown comes after the catch, so an IOException on one
							// document still counts it and the await can finish; that document is
							// simply missing from the index.
							dirlatch.countDown();
						}
					}
					
				}
			});
			
			final List<SFile> vedios=SFileDao.getInstance().findByFileType(1);
			final CountDownLatch vedio_latch=new CountDownLatch(vedios==null?0:vedios.size());
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if(vedios!=null){
						for(SFile file : vedios){
							Document document=vedioDocument(file);
							try {
								vediowriter.addDocument(document);
							} catch (IOException e) {}
							vedio_latch.countDown();
						}
					}
					
				}
			});
			
			final List<SFile> pics=SFileDao.getInstance().findByFileType(0);
			final CountDownLatch pic_latch=new CountDownLatch(pics==null?0:pics.size());
			executor.execute(new Runnable() {
				@Override
				public void run() {
					if(pics!=null){
						for(SFile sfile : pics){
							Document document=picDocument(sfile);
							try {
								picwriter.addDocument(document);
							} catch (IOException e) {}
							pic_latch.countDown();
						}
					}
					
					
				}
			});
			
			//等待所有线程执行完成
			dirlatch.await();
			pic_latch.await();
			vedio_latch.await();
			
			//将索引写入磁盘
			executor.shutdownNow();
			dirwriter.commit();
			picwriter.commit();
			vediowriter.commit();
			
			dirwriter.close();
			picwriter.close();
			vediowriter.close();
		}
		
		//查询目录
		public List<Dircell> queryDir(String[] keywords){
			List<Dircell> results=new ArrayList<Dircell>();
			IndexReader reader=null;
			try{
				// Opens a point-in-time reader of the last commit; the finally block closes it on
				// every path.
				reader = DirectoryReader.open(directoryDIR);
				IndexSearcher searcher=new IndexSearcher(reader);
				
				BooleanQuery boolquery = new BooleanQuery();
				// Each keyword is parsed against the four analyzed directory fields. The SHOULD
				// clauses make a directory match if any keyword hits, and matching more keywords
				// raises its score.
				MultiFieldQueryParser multiFieldQueryParser = new MultiFieldQueryParser(VERSION, new String[]{"dirName","dirRemark","dirKey","dirVal"}, analyzer);
				for(int i=0;i<keywords.length;i++) {
					Query query = multiFieldQueryParser.parse(keywords[i]);
					boolquery.add(query,BooleanClause.Occur.SHOULD);
				}
				
				// Returns at most 100 best-scored directories; totalHits, which is logged, can be
				// larger.
				TopDocs topDocs =searcher.search(boolquery, 100);
				int totalHits =topDocs.totalHits;
				logger.info("查询结果总数---"+totalHits);
				ScoreDoc[] scoreDocs = topDocs.scoreDocs;
				
				for(int i = 0; i < scoreDocs.length; i++) {
					Document doc =searcher.doc(scoreDocs[i].doc);
					// The last Dircell argument joins keys and values with "@@@@". A directory
					// indexed without exts gives "null@@@@null", because doc.get returns null for
					// the absent fields.
					results.add(new Dircell(doc.get("dirId"),doc.get("dirName"),doc.get("vtype"),doc.get("dirKey")+"@@@@"+doc.get("dirVal")));
				}
				
			} catch (IOException | ParseException e) {
				e.printStackTrace();
			}finally{
				try {
					if(reader!=null){
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			return results;
		}
		
		//查询文件 图片或视频
		public List<SFile> queryFile(String[] keywords,int type){
			logger.info("queryFile type :"+type);
			List<SFile> files=new ArrayList<SFile>();
			// Returns an empty list only when the first keyword is the empty string; other empty
			// keywords reach the parser.
			if(keywords!=null&&keywords.length>0&&keywords[0].isEmpty()){
				return files;//查询非法关键字
			}
			
			IndexReader reader=null;
			try{
				// type 1 searches the video index; any other value searches the picture index and
				// pic-prefixed fields.
				reader = DirectoryReader.open(type==1?directoryVEDIO:directoryPIC);
				IndexSearcher searcher=new IndexSearcher(reader);
				
				String vname=type==1?"vedioVName":"picVName";
				String fname=type==1?"vedioFName":"picFName";
				String remark=type==1?"vedioRemark":"picRemark";
				String dirkey=type==1?"vedio_dirKey":"pic_dirKey";
				String dirva=type==1?"vedio_dirVal":"pic_dirVal";
				String id=type==1?"vedioId":"picId";
				String vid=type==1?"vedioVId":"picVId";
				String vtype=type==1?"vedioVtype":"picVtype";
				String fpath=type==1?"vedioPath":"picPath";
				
				BooleanQuery boolquery = new BooleanQuery();
				MultiFieldQueryParser multiFieldQueryParser = new MultiFieldQueryParser(VERSION, new String[]{vname,fname,remark,dirkey,dirva}, analyzer);
				for(int i=0;i<keywords.length;i++) {
					Query query = multiFieldQueryParser.parse(keywords[i]);
					boolquery.add(query,BooleanClause.Occur.SHOULD);
				}

				// Up to 500 hits. The Integer.valueOf calls rely on the id, vid and vtype
				// StringFields being present, which both document builders ensure.
				TopDocs topDocs =searcher.search(boolquery, 500);
				int totalHits =topDocs.totalHits;
				logger.info("queryFile start :查询结果总数---"+totalHits);
				ScoreDoc[] scoreDocs = topDocs.scoreDocs;
				for(int i = 0; i < scoreDocs.length; i++) {
					Document doc =searcher.doc(scoreDocs[i].doc);
					SFile file =new SFile();
					file.setId(Integer.valueOf(doc.get(id)));
					file.setVid(Integer.valueOf(doc.get(vid)));
					file.setVtype(Integer.valueOf(doc.get(vtype)));
					file.setVname(doc.get(vname));
					// The filename comes from the stored name without extension, not from the
					// path.
					file.setFilename(doc.get(fname));
					file.setRemark(doc.get(remark));
					file.setFpath(doc.get(fpath));
					files.add(file);
				}
			} catch (IOException | ParseException e) {
				logger.info("queryFile start :"+e.getMessage());
			}finally{
				try {
					if(reader!=null){
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return files;
		}

		/**
		 * Results of the last queryTimeFile call; each call starts new lists.
		 */
		public List<SFile> getResult_file() {
			return result_file;
		}
		public List<Dircell> getResult_dir() {
			return result_dir;
		}
		//选出给定日期及之前六天内的文件
		public void queryTimeFile(String endtime,int type) {
			// Lists are reset before the search, so a parse or IO failure leaves them empty rather
			// than holding the previous call's results.
			result_file=new ArrayList<SFile>();
			result_dir=new ArrayList<Dircell>();
			String vname=type==1?"vedioVName":"picVName";
			String fname=type==1?"vedioFName":"picFName";
			String remark=type==1?"vedioRemark":"picRemark";
			String id=type==1?"vedioId":"picId";
			String vid=type==1?"vedioVId":"picVId";
			String vtype=type==1?"vedioVtype":"picVtype";
			String fpath=type==1?"vedioPath":"picPath";
			String usetime = type==1?"vedioUsetime":"picUsetime";
			
			// type 2 switches to the directory index and its dirUsetime field; 0 and 1 pick
			// pictures and videos as in queryFile.
			if(type==2){//目录
				usetime ="dirUsetime";
			}
			IndexReader reader=null;
			try {
				// Any type other than 1 or 2 opens the picture index.
				reader = DirectoryReader.open(type==1?directoryVEDIO:(type==2?directoryDIR:directoryPIC));
				IndexSearcher searcher=new IndexSearcher(reader);
				
				BooleanQuery boolquery = new BooleanQuery();
				MultiFieldQueryParser multiFieldQueryParser = new MultiFieldQueryParser(VERSION, new String[]{usetime}, analyzer);
				// Seven day keys: the given day and the six days before it, each added as a SHOULD
				// clause, so a hit needs only one matching day.
				String[] keyword = new String[7];
				// endtime must be dd/MM/yyyy. A malformed value throws java.text.ParseException,
				// which is caught below, and both result lists stay empty.
				Date date=new SimpleDateFormat("dd/MM/yyyy").parse(endtime);
				keyword[0]=format.format(date);
				GregorianCalendar ca=new GregorianCalendar();
				ca.setTime(date);
				// Each pass steps the calendar back one day before formatting. GregorianCalendar
				// carries the step across month and year boundaries, so the keys stay valid
				// yyyyMMdd days.
				for(int i=1;i<7;i++){
					ca.add(GregorianCalendar.DAY_OF_MONTH, -1);
					keyword[i] = format.format(ca.getTime());
				}
				for(int i=0;i<keyword.length;i++) {
					Query query = multiFieldQueryParser.parse(keyword[i]);
					boolquery.add(query,BooleanClause.Occur.SHOULD);
				}
				
				TopDocs topDocs =searcher.search(boolquery, 500);
				int totalHits =topDocs.totalHits;
				logger.info("queryTimeFile一共查询了："+totalHits+"| type="+type);
				ScoreDoc[] scoreDocs = topDocs.scoreDocs;
				
				// Only types 0 and 1 produce SFile results; every other type builds Dircell
				// entries from the directory fields.
				if(type==1||type==0){//vedio、pic
					for(int i = 0; i < scoreDocs.length; i++) {
						Document doc =searcher.doc(scoreDocs[i].doc);
						SFile file =new SFile();
						file.setId(Integer.valueOf(doc.get(id)));
						file.setVid(Integer.valueOf(doc.get(vid)));
						file.setVtype(Integer.valueOf(doc.get(vtype)));
						file.setVname(doc.get(vname));
						file.setFilename(doc.get(fname));
						file.setRemark(doc.get(remark));
						file.setFpath(doc.get(fpath));
						result_file.add(file);
					}
				}else {//目录
					for(int i = 0; i < scoreDocs.length; i++) {
						Document doc =searcher.doc(scoreDocs[i].doc);
						Dircell cell =new Dircell(doc.get("dirId"),doc.get("dirName"),doc.get("vtype"),doc.get("dirKey")+"@@@@"+doc.get("dirVal"));
						result_dir.add(cell);
					}
				}
			} catch (IOException | ParseException e) {
				//reader在finally中关闭
			} catch (java.text.ParseException e) {
				//reader在finally中关闭
			}finally{
				try {
					if(reader!=null){
						reader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		/** 根据给定的ID，更新索引 */
		public synchronized void updateDirIndex(Dir dir) throws IOException {
			// A fresh writer with the default config. It fails if another writer holds the index
			// lock, which the synchronized methods avoid within this instance.
			IndexWriterConfig config=new IndexWriterConfig(VERSION,analyzer);
			IndexWriter writer=new IndexWriter(directoryDIR, config);	
			Document document =dirDocument(dir);
			// Deletes any document whose dirId term equals this id and adds the new document in
			// one step, so repeated updates do not leave duplicates.
			writer.updateDocument(new Term("dirId", dir.getId().toString()), document);
			writer.commit();
			writer.close();
			logger.info("updateDirIndex ok");
		}
		/** 根据给定的ID，删除索引 */
		public synchronized void deleteDirIndex(Dir dir)throws IOException {
			IndexWriterConfig config=new IndexWriterConfig(VERSION,analyzer);
			IndexWriter writer=new IndexWriter(directoryDIR, config);
			// Removes every document carrying this exact dirId term. If none matches, the commit
			// changes nothing.
			writer.deleteDocuments(new Term("dirId", String.valueOf(dir.getId()))); 
			writer.commit();
			writer.close();
			logger.info("deleteDirIndex ok");
		}
		
		public synchronized void updateFileIndex(SFile file) throws IOException {
			IndexWriterConfig config=new IndexWriterConfig(VERSION,analyzer);
			IndexWriter writer=null;
			Document document=null;
			try {
				// The target index is chosen from the file extension, not from the stored vtype.
				if(FileUtil.isVideo(Files.getFileExtension(file.getFpath()))){	//视频
					writer=new IndexWriter(directoryVEDIO, config);	
					document=vedioDocument(file);
				}else{	//图片
					writer=new IndexWriter(directoryPIC, config);	
					document=picDocument(file);
				}
				// Evaluates the same extension test again, so the id field name ("vedioId" or
				// "picId") matches the writer chosen above. There is no explicit commit; closing
				// the writer commits the update.
				writer.updateDocument(new Term((FileUtil.isVideo(Files.getFileExtension(file.getFpath()))?"vedio":"pic")+"Id", file.getId().toString()), document);
			} finally {
				if(writer!=null){
					writer.close();
				}
			}
			logger.info("updateFileIndex-1 ok");
		}
		public synchronized void updateFileIndex(SFile file,int type) throws IOException {
			IndexWriterConfig config=new IndexWriterConfig(VERSION,analyzer);
			IndexWriter writer=null;
			Document document=null;
			try {
				// The caller's type picks the index here instead of the extension: 1 means video
				// and 0 means picture.
				if(type==1){	//视频
					writer=new IndexWriter(directoryVEDIO, config);	
					document=vedioDocument(file);
				}else if(type==0){	//图片
					writer=new IndexWriter(directoryPIC, config);	
					document=picDocument(file);
				}
				// Builds "vedioId" for type 1 and "picId" otherwise, matching the field written by
				// the chosen document builder.
				writer.updateDocument(new Term((type==1?"vedio":"pic")+"Id", file.getId().toString()), document);
			} finally {
				if(writer!=null){
					writer.close();
				}
			}
			logger.info("updateFileIndex-2 ok");
		}

		public synchronized void deleteFileIndex(SFile file) throws IOException {
			// Files with a compressed extension are deleted by id from both the video and picture
			// indexes, each with its own writer opened and closed in turn.
			if(FileUtil.isCompressed(Files.getFileExtension(file.getFpath()))){//同时删除2个索引
				
				IndexWriterConfig config_v=new IndexWriterConfig(VERSION,analyzer);
				IndexWriter writer_v=new IndexWriter(directoryVEDIO, config_v);
				try {
					writer_v.deleteDocuments(new Term("vedioId", file.getId().toString())); 
				} finally {
					writer_v.close();
				}
				
				IndexWriterConfig config_p=new IndexWriterConfig(VERSION,analyzer);
				IndexWriter writer_p=new IndexWriter(directoryPIC, config_p);	
				try {
					writer_p.deleteDocuments(new Term("picId", file.getId().toString())); 
				} finally {
					writer_p.close();
				}
				
			}else{
				// Otherwise only one index is touched, chosen by the same isVideo extension test
				// as updateFileIndex.
				IndexWriterConfig config=new IndexWriterConfig(VERSION,analyzer);
				IndexWriter writer=null;
				String id=null;
				if(FileUtil.isVideo(Files.getFileExtension(file.getFpath()))){	//视频
					id= "vedioId";
					writer=new IndexWriter(directoryVEDIO, config);	
				}else{	//图片
					id = "picId";
					writer=new IndexWriter(directoryPIC, config);	
				}
				try {
					writer.deleteDocuments(new Term(id, file.getId().toString())); 
				} finally {
					writer.close();
				}
			}
			logger.info("deleteFileIndex");
		}
		
	/**
	 * Runs a full rebuild on a new instance and prints the elapsed milliseconds.
	 */
	public static void main(String[] args) throws IOException, ParseException, SQLException, java.text.ParseException, InterruptedException {
		
		long time=System.currentTimeMillis();
		
		LuceneWork lucene=new LuceneWork();
		lucene.createIndex();
		
		long time1=System.currentTimeMillis();
		
		System.out.println(time1-time);
	}
		
}
