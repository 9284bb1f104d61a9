/*
 * One cache entry: file name, its serialized index line, and that line's byte offset in the index
 * file.
 */
package android.taobao.filecache;

public abstract interface FileInfo
{
  public abstract void invalidate();
  
  public abstract String getFileName();
  
  public abstract void setFileName(String name);
  
  public abstract byte[] composeFileInfoStr();
  
  public abstract void setFileInfoPos(long pos);
  
  public abstract long getFileInfoPos();
}
