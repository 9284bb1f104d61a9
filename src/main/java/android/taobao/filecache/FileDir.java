/*
 * Keeps a capped cache of files under one directory, with an index file whose first line is a
 * 13-digit counter and whose other lines each describe one cached file at a stored byte offset.
 * init must succeed first: it locks the index across processes and parses it through a
 * FileInfoCreator into a map keyed by absolute path and a priority queue. Reads and writes bump
 * the counter, rebuild the entry, re-queue it and overwrite its index line in place. When the
 * queue reaches capacity, head entries are evicted. A ReentrantLock guards the map, queue and
 * index writes.
 */
package android.taobao.filecache;

import android.os.Looper;
import android.taobao.util.TaoLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Operation codes handed to FileInfoCreator.onUpdateFileInfo.
 */
public class FileDir {
	public final static int READ = 0x01;
	public final static int WRITE = 0x02;
	public final static int DELETE = 0x03;
	public final static int CREATE = 0x04;
	
	/**
	 * Name of the index file kept inside the cache directory; being a non-final static, a change
	 * applies to every instance that runs init afterwards.
	 */
	public static String FILEINFO = "tbsdk_android_finfo.dat";
	
	private String dirPath;
	/**
	 * Eviction order: the head is what trimOverflow removes first. Entries are removed and re-put
	 * on every update because the queue does not reorder an element whose fields change.
	 */
	private PriorityBlockingQueue infoQueue;
	/**
	 * Absolute file path to its current FileInfo; kept in step with infoQueue.
	 */
	private HashMap fileInfoMap;
	private boolean initialized;
	private boolean inSdcard;
	private boolean noSpaceClear = false;
	private FileLock fileLock;
	/**
	 * Counter handed to onUpdateFileInfo on each read, write and create; it is post-incremented,
	 * so an entry receives the value before the bump and the header stores the next one.
	 */
	private long timer;
	private FileInfoCreator infoCreator;
	private FileDirListener listener;
	private RandomAccessFile randomAccessFile;
	private FileChannel fileChannel;
	/**
	 * Created only at the end of init, so methods reached before initialization return early
	 * without touching it.
	 */
	private ReentrantLock lock;
	/**
	 * Entry limit; write trims once the queue size reaches it.
	 */
	private int capacity = 100;
	private long mainThreadId;
	
	/**
	 * Overwrites the header at offset 0 with the decimal counter; this matches the 13-byte header
	 * loadFileInfo parses only while the value stays 13 digits wide.
	 */
	private void writeTimer(long timer){
		ByteBuffer byteBuffer = ByteBuffer.wrap(Long.toString(timer).getBytes());
		try {
			byteBuffer.position(0);
			fileChannel.write(byteBuffer,0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the record plus a trailing newline at the entry's stored offset, overwriting its
	 * earlier line instead of appending; a null record writes nothing.
	 */
	private void writeFileInfo(FileInfo fileInfo){
		long s = System.currentTimeMillis();
		byte[] contentBytes = fileInfo.composeFileInfoStr();

		if(contentBytes != null){
			ByteBuffer byteBuffer = ByteBuffer.allocate(contentBytes.length + 1);
			byteBuffer.put(contentBytes).put((byte)'\n');
			try {
				byteBuffer.position(0);
				fileChannel.write(byteBuffer,fileInfo.getFileInfoPos());
			} catch (IOException e) {
				e.printStackTrace();
			}
			TaoLog.Logd("FileDir", "refreshFileInfo time cost:" + (System.currentTimeMillis() - s));
		}
	}
	
	private void trimOverflow(PriorityBlockingQueue infoQueue) {
		TaoLog.Logd("FileDir", "onFileOverflow");
		ArrayList deleteFiles = new ArrayList();

		if (listener == null) {// 自动清理策略
			lock.lock();
			try {
				// Example: capacity 100 with 100 queued entries gives overSize 1, so one head
				// entry is taken and 99 remain.
				int overSize = infoQueue.size() - (capacity - 1);
				while (overSize > 0) {
					FileInfo deleteFile = (FileInfo) infoQueue.poll();
					if (deleteFile != null) {
						deleteFiles.add(deleteFile);
					}
					overSize--;
				}

				// Polled entries are put back so deleteFile, which removes them from the queue
				// itself, still finds them.
				infoQueue.addAll(deleteFiles);
			} finally {
				lock.unlock();
			}

			deleteFiles.toArray(new FileInfo[deleteFiles.size()]);
			int index = 0;
			// Disk deletion runs after the lock is released; deleteFile takes the lock again for
			// its bookkeeping.
			while (index < deleteFiles.size()) {
				deleteFile(((FileInfo) deleteFiles.get(index)).getFileName());
				index++;
			}
		} else {
			lock.lock();
			try {
				int overSize = infoQueue.size() - (capacity - 1);
				while (overSize > 0) {
					FileInfo deleteFile = (FileInfo) infoQueue.poll();
					if (deleteFile != null) {
						deleteFiles.add(deleteFile);
					}
					
					overSize--;
				}
				
				infoQueue.addAll(deleteFiles);
			} finally {
				lock.unlock();
			}

			deleteFiles.toArray(new FileInfo[deleteFiles.size()]);
			int index = 0;
			while (index < deleteFiles.size()) {
				// The listener returning false lets the file be deleted; returning true keeps it
				// on disk but drops it from the map and queue and marks its index line deleted.
				if (!listener.onFileOverflow(((FileInfo) deleteFiles.get(index)).getFileName())) {
					deleteFile(((FileInfo) deleteFiles.get(index)).getFileName());
				} else {
					lock.lock();
					try {
						fileInfoMap.remove(((FileInfo) deleteFiles.get(index)).getFileName());
						infoQueue.remove(deleteFiles.get(index));
						deleteFiles.set(index, infoCreator.onUpdateFileInfo(
								((FileInfo) deleteFiles.get(index)).getFileName(),
								(FileInfo) deleteFiles.get(index), DELETE, 0));
						writeFileInfo((FileInfo) deleteFiles.get(index));
					} finally {
						lock.unlock();
					}

				}
				index++;
			}
		}

	}

	/**
	 * Expects an absolute path, as used for the map keys. Returns true when the file was removed,
	 * or was already gone and had an entry; a file still present that could not be deleted keeps
	 * its entry.
	 */
	private boolean deleteFile(String fileName) {
		long t = System.currentTimeMillis();
		File file = new File(fileName);
		boolean isDeleted = FileAccesser.delete(fileName);
		if (isDeleted) {
			File parent = file.getParentFile();
			if (parent.getAbsolutePath().equals(dirPath) == false) {
				// Removes emptied parent folders upward until a delete fails on a non-empty folder
				// or dirPath is reached; dirPath itself is never removed.
				while (parent.delete()) {
					parent = parent.getParentFile();
					if (parent.getAbsolutePath().equals(dirPath)) {
						break;
					}
				}
			}
		}
		
		lock.lock();
		try {
			// Files unknown to the index skip the bookkeeping.
			if (fileInfoMap.containsKey(fileName) == false)
				return isDeleted;
			if (isDeleted || !file.exists()) {
				TaoLog.Logd("FileDir", "delete success");
				FileInfo deleteFile = (FileInfo) fileInfoMap.get(fileName);
				fileInfoMap.remove(file.getAbsolutePath());
				infoQueue.remove(deleteFile);
				writeFileInfo(infoCreator.onUpdateFileInfo(deleteFile.getFileName(), deleteFile, DELETE, 0));
				TaoLog.Logd("FileDir", "delete time cost:" + (System.currentTimeMillis() - t));
				return true;
			}
			TaoLog.Logd("FileDir", "delete failed");
		} finally {
			lock.unlock();
		}

		return isDeleted;
	}

	/**
	 * Reads the whole index into memory, fills fileInfoMap and infoQueue, and builds a copy
	 * holding the header and each kept line so every entry's offset points into that copy.
	 */
	private boolean loadFileInfo(String path) {
		boolean success = true;
		
		long s = System.currentTimeMillis();
		byte[] dat = null;
		try{
			ByteBuffer bufferContent = ByteBuffer.allocate((int) fileChannel.size());
			fileChannel.read(bufferContent);
			dat = bufferContent.array();
		}catch(Exception e){
			e.printStackTrace();
		}
		TaoLog.Logd("FileDir", "collectFiles read fileinfo:" + (System.currentTimeMillis() - s));
		s = System.currentTimeMillis();
		if (dat == null) {
			return false;
		} else {
			TaoLog.Logd("collectFiles", "read fileinfo success");
		}
		int old=0;
		boolean needWrite = false;
		ByteArrayOutputStream fo = new ByteArrayOutputStream();
		// A newline at byte 13 marks a 13-digit timer header. Otherwise a default header is put in
		// the rebuilt buffer, and the file is rewritten with it so the stored offsets hold.
		if(dat.length > 13 && dat[13] == '\n'){
			String timerStr = new String(dat,0,13);
			TaoLog.Logd("FileDir","Timer is exist: " + timerStr);
			timer = Long.parseLong(timerStr);
			fo.write(dat, 0, 14);
			old = 14;
		}else{
			TaoLog.Logd("FileDir","Timer is not exist, init to 2000000000000 ");
			timer = 2000000000000L;
			try {
				fo.write("2000000000000".getBytes());
				fo.write('\n');
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			//兼容文件大小为零或不存在timer
			needWrite = true;
		}
		// 一条文件信息的最小长度
		int minFileNameLen = 0;
		// Each line is at least the creator's minimum plus the directory path's UTF-8 length, so
		// the scan jumps that many bytes past each newline. Example: minimum 20 and a 9-byte path
		// give 29.
		minFileNameLen += infoCreator.getFileInfoMinLength();
		try {
			minFileNameLen += this.dirPath.getBytes("utf-8").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		int i = minFileNameLen;
		while (i < dat.length ) {
			if (dat[i] == '\n') {
				FileInfo fileInfo = infoCreator.onParseFileInfo(dat, old, i - old);
				// Lines that fail to parse or repeat a file name are dropped and force a rewrite.
				if(fileInfo != null){
					if (fileInfoMap.containsKey(fileInfo.getFileName()) == false) {
						// Offset within the rebuilt copy; it equals the offset in the file when
						// nothing is dropped, and the rewrite below makes it hold otherwise.
						fileInfo.setFileInfoPos(fo.size());
						infoQueue.add(fileInfo);
						fileInfoMap.put(fileInfo.getFileName(), fileInfo);
						fo.write(dat, old, i - old  + 1);
					} else {
						needWrite = true;
					}
				}else{
					needWrite = true;
				}
				old = i + 1;
				i += minFileNameLen;
			}
			i++;
		}
		TaoLog.Logd("FileDir","parse fileinfo:" + (System.currentTimeMillis() - s));
		s = System.currentTimeMillis();
		if(needWrite){
			try {
				// Replaces the index with the compacted copy so stored offsets match the file.
				fileChannel.truncate(0);
				fileChannel.position(0);
				ByteBuffer byteBuffer = ByteBuffer.wrap(fo.toByteArray());
				byteBuffer.position(0);
				fileChannel.write(byteBuffer);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				fo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		TaoLog.Logd("FileDir","write fileinfo:" + (System.currentTimeMillis() - s));

		return success;
	}

	/**
	 * Deletes every indexed file from a snapshot of the queue, so deleteFile can change the queue
	 * during the loop; returns false if any deletion fails or before init. A main-thread call is
	 * only logged.
	 */
	public boolean clear() {
		if(Thread.currentThread().getId() == mainThreadId){
			TaoLog.Loge("FileDir", "clear files in main thread");
		}
		FileInfo[] clearArray;
		boolean success = true;
		if (!initialized)
			return false;
		
		lock.lock();
		try {
			clearArray = (FileInfo[]) infoQueue.toArray(new FileInfo[infoQueue.size()]);	//拷贝数组
		} finally {
			lock.unlock();
		}

		if (clearArray!=null) {
			int i = 0;
			while (i < clearArray.length) {
				success &= deleteFile(clearArray[i].getFileName());
				i++;
			}
		}
		
		return success;
	}

	public boolean delete(String fileName) {
		if(Thread.currentThread().getId() == mainThreadId){
			TaoLog.Loge("FileDir", "delete file in main thread: " + fileName);
		}
		TaoLog.Logd("FileDir", "delete:" + fileName);
		if (!initialized)
			return false;
		// Names are relative to dirPath; the index is keyed by the absolute path.
		return deleteFile(new File(dirPath, fileName).getAbsolutePath());
	}

	public void enableNoSpaceClear(boolean noSpaceClear) {
		this.noSpaceClear = noSpaceClear;
	}

	/**
	 * Returns names relative to dirPath that begin with filter, or null when none match or before
	 * init, never an empty array. Example: with dirPath /c, key /c/img_1 becomes img_1 and matches
	 * filter img.
	 */
	public String[] filtrFile(String filter){
		if (!initialized)
			return null;
		
		lock.lock();
		try{
			List<String> _filelist = new ArrayList<String>();
			Object[] files = fileInfoMap.keySet().toArray();
			for(int i=0; i<files.length; i++){
				String str = (String)files[i];
				if(str.length() > this.dirPath.length() + 1){
					String fileName = str.substring(this.dirPath.length() + 1);
					if(fileName != null && fileName.startsWith(filter)){
						_filelist.add(fileName);
					}
				}
			}
			
			if(_filelist.size() > 0){
				return _filelist.toArray(new String[_filelist.size()]);
			}
		}finally {
			lock.unlock();
		}
		return null;
	}

	/**
	 * Releases the cross-process lock and closes the index file when the object is collected.
	 */
	protected void finalize() throws Throwable {
		if(fileLock != null){
			fileLock.release();
		}
		if(randomAccessFile != null)
		{
			try {
				randomAccessFile.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(fileChannel != null){
			try {
				fileChannel.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.finalize();
	}

	public String getDirPath() {
		return dirPath;
	}

	public FileInfo getFileInfo(String fileName) {
		FileInfo fileInfo = null;
		if (!initialized)
			return null;
		
		lock.lock();
		try {
			File f = new File(dirPath, fileName);

			// Entries whose file vanished from disk are purged here, their records marked deleted,
			// and reported as absent.
			if (fileInfoMap.containsKey(f.getAbsolutePath())) {
				if (!f.exists()) {
					FileInfo info = (FileInfo) fileInfoMap.get(f.getAbsolutePath());
					fileInfoMap.remove(f.getAbsolutePath());
					infoQueue.remove(info);
					writeFileInfo(infoCreator.onUpdateFileInfo(info.getFileName(), info, DELETE, 0));
					return null;
				} else
					fileInfo = (FileInfo) fileInfoMap.get(f.getAbsolutePath());
			}
		} finally {
			lock.unlock();
		}

		return fileInfo;
	}

	/**
	 * An empty .nomedia file tells the Android media scanner to skip this folder.
	 */
	public void hidenMediaFile() {
		File f = new File(dirPath, ".nomedia");
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized so concurrent calls set up once. tryLock returns null when another process
	 * holds a lock on the index, and init then fails. After success, later calls return true
	 * without reloading.
	 */
	public synchronized boolean init(Comparator comparator,
			FileInfoCreator fileInfoCreator) {
		if (!initialized) {
			File f = new File(dirPath,FILEINFO);
			File dirFile = new File(dirPath);
			dirFile.mkdirs();
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
			}
			try{
				if(randomAccessFile == null)
					randomAccessFile = new RandomAccessFile(f.getAbsolutePath(),"rw");
				if(fileChannel == null)
					fileChannel = randomAccessFile.getChannel();
				fileLock = fileChannel.tryLock();
				if(fileLock == null){
					return false;
				}
				int pid = android.os.Process.myPid();
				TaoLog.Logd("FileDir","lock success process is " + pid);
			}catch(Exception e){
				e.printStackTrace();
				return false;
			}
			long s = System.currentTimeMillis();
			// Without a comparator, FileInfo objects need a natural ordering for the queue.
			if (comparator != null)
				infoQueue = new PriorityBlockingQueue(100, comparator);
			else
				infoQueue = new PriorityBlockingQueue();
			fileInfoMap = new HashMap();
			if (fileInfoCreator == null)
				infoCreator = new BaseFICreator();
			else
				infoCreator = fileInfoCreator;

			if (!loadFileInfo(f.getAbsolutePath()))
				return false;
	                        
			TaoLog.Logd("FileDir", "init time cost:" + (System.currentTimeMillis() - s));
			lock = new ReentrantLock();
	
			initialized = true;
		}
		
		return true;
	}

	public boolean isEmpty() {
		// Reports empty before init, when infoQueue does not yet exist.
		return (initialized == false) || (infoQueue.size() == 0);
	}

	public boolean isInSdcard() {
		return inSdcard;
	}

	public byte[] read(String fileName) {
		if(Thread.currentThread().getId() == mainThreadId){
			TaoLog.Loge("FileDir", "read file in main thread: " + fileName);
		}
		TaoLog.Logd("FileDir", "read:" +fileName);
		FileInfo fileUpdateInfo = null;
		
		if (initialized == false)
			return null;
		
		// Only indexed files are read; others return null even if present on disk. The entry is
		// updated and persisted under the lock, and the content is read after it is released.
		lock.lock();
		long s = System.currentTimeMillis();
		try {
			File f = new File(dirPath, fileName);

			if (fileInfoMap.containsKey(f.getAbsolutePath())) {
				FileInfo readFile = (FileInfo) fileInfoMap.get(f.getAbsolutePath());
				infoQueue.remove(readFile);
				fileUpdateInfo = infoCreator.onUpdateFileInfo(
						readFile.getFileName(), readFile, READ, timer++);
				writeTimer(timer);
				fileInfoMap.put(fileUpdateInfo.getFileName(), fileUpdateInfo);
				infoQueue.put(fileUpdateInfo);
				writeFileInfo(fileUpdateInfo);
			}
		} finally {

			lock.unlock();
		}
		byte[] result = null;
		if(fileUpdateInfo != null){
			result = FileAccesser.read(fileUpdateInfo.getFileName());
		}
		
		TaoLog.Logd("FileDir", "read time cost:" + (System.currentTimeMillis() - s));

		return result;
	}

	/**
	 * Ignored before init. Lowering below the current size trims to capacity - 1 entries; with
	 * capacity 50 and 80 entries, 31 are evicted and 49 remain.
	 */
	public void setCapacity(int capacity) {
		if (initialized){
			this.capacity = capacity;
			int os = infoQueue.size();
			if(os > capacity)
				trimOverflow(infoQueue);
		}
	}

	public void setListener(FileDirListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes content first and indexes it only on success. On NotEnoughSpace with noSpaceClear
	 * set, every cached file is cleared and the write retried once.
	 */
	public boolean write(String fileName, ByteBuffer buffer) {
		if(Thread.currentThread().getId() == mainThreadId){
			TaoLog.Loge("FileDir", "write file in main thread: " + fileName);
		}
		TaoLog.Logd("FileDir", "write:" + fileName);
		boolean success;
		if (initialized == false)
			return false;
		
		File f = new File(dirPath, fileName);	
		long s = System.currentTimeMillis();
		
		try {
			success = FileAccesser.write(f.getAbsolutePath(), buffer);
		} catch (NotEnoughSpace e) {
			e.printStackTrace();
			if (noSpaceClear) {
				this.clear();
				try {
					success = FileAccesser.write(f.getAbsolutePath(), buffer);
				} catch (NotEnoughSpace e1) {
					e1.printStackTrace();
					success = false;
				}
			} else {
				success = false;
			}
		}
		
		if (success) {
			lock.lock();
			try {
				TaoLog.Logd("FileDir", "write success");
				if (fileInfoMap.containsKey(f.getAbsolutePath())) {
					TaoLog.Logd("FileDir", "writed file exist");
					FileInfo writeFile = (FileInfo) fileInfoMap.get(f.getAbsolutePath());
					infoQueue.remove(writeFile);
					writeFile = infoCreator.onUpdateFileInfo(writeFile.getFileName(), writeFile, WRITE, timer++);
					writeTimer(timer);
					fileInfoMap.put(writeFile.getFileName(), writeFile);
					infoQueue.put(writeFile);
					writeFileInfo(writeFile);
					TaoLog.Logd("FileDir", "write time cost:" + (System.currentTimeMillis() - s));
				} else {
					TaoLog.Logd("FileDir", "writed file do not exist");
					// New entries get an offset at the current end of the index, so their line is
					// appended.
					FileInfo createInfo = infoCreator.onUpdateFileInfo( f.getAbsolutePath(), null, CREATE, timer++);
					writeTimer(timer);
					try {
						createInfo.setFileInfoPos(fileChannel.size());
					} catch (IOException e) {
						e.printStackTrace();
					}
					fileInfoMap.put(createInfo.getFileName(),createInfo);
					if(createInfo != null)
						infoQueue.put(createInfo);
					writeFileInfo(createInfo);
					TaoLog.Logd("FileDir", "write time cost:" + (System.currentTimeMillis() - s));
				}
			} finally {
				lock.unlock();
				// Trimming runs after unlock and inside finally, so it also runs when the
				// bookkeeping throws.
				if (infoQueue.size() >= capacity) {
					trimOverflow(infoQueue);
				}
			}
		}
		return success;
	}

	/**
	 * Only sets fields; init must succeed before cache operations do anything. The main thread's
	 * id lets read, write, delete and clear log calls made on it.
	 */
	protected FileDir(String path, Boolean inSdcard) {
		this.inSdcard = inSdcard;
		dirPath = path;
		this.initialized = false;
		mainThreadId = Looper.getMainLooper().getThread().getId();
	}
}
