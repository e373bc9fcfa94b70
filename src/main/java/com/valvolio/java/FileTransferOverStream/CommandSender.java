/*
 * Serializes file-transfer commands onto an output stream. Each command starts with an opcode
 * written by ByteStream.toStream, followed by its arguments: 1 file batch, 2 directory creation, 3
 * reset to base directory, 4 change directory, 5 app batch, 6 up one directory, 7 open folder, 255
 * end. send walks a directory tree recursively and pairs every chDir with an upDir. An optional
 * ProgressUpdater with a Context labels each file as it is sent. endCmds has to come last because
 * it closes the stream.
 */
package com.valvolio.java.FileTransferOverStream;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import obbetra.fpuemclgs.R;
import obbetra.fpuemclgs.notificationbar.ProgressUpdater;

public class CommandSender {
  
  /**
   * Writes opcode 1, the file count, then each file's name and contents. When pu is non-null it is
   * cleared and labelled per file, which requires con to be non-null.
   */
  private static void sendFiles(final File[] file, OutputStream outstream,ProgressUpdater pu,final Context con) throws IOException {
    ByteStream.toStream(outstream, 1);
    final int cnt_files = file.length;
    ByteStream.toStream(outstream,cnt_files);
    for(int cur_file=0;cur_file<cnt_files;cur_file++) {
      File target=file[cur_file];
      if(pu!=null){
    	  pu.clear();
    	  pu.setInfo(con.getString(R.string.nfc_sending)+": "+target.getName());
      }
      ByteStream.toStream(outstream,new String(target.getName().getBytes(),"UTF-8"));
      ByteStream.toStream(outstream,target,pu);
    }
  }
  /**
   * Sends one source as an opcode 1 batch with a single entry: the name, the given length, then
   * the bytes copied from sourceIn until read returns 0 or -1. The length is written as given,
   * before any byte is read.
   */
  public static void sendInStreamAsFile(final String name,final InputStream sourceIn,final int length,final OutputStream outstream,final ProgressUpdater pu) throws IOException {
	    ByteStream.toStream(outstream, 1);
	    final int cnt_files = 1;
	    ByteStream.toStream(outstream,cnt_files);
	    {
	      ByteStream.toStream(outstream,name);
	      ByteStream.toStream(outstream,length);
	      {
	    	  final byte[] buffer = new byte[16384];
		      if(pu!=null)pu.setMax(length);
		      // sum is the running byte total, e.g. two full reads and one of 100 bytes give
		      // 16384, 32768, 32868; it only advances when pu is non-null.
		      int sum=0;
		      while(true) {
		        final int numRead=sourceIn.read(buffer);
		        if(numRead<=0)break;
		        if(pu!=null) {
		        	sum+=numRead;
		          pu.setValue(sum);
		        }
		        outstream.write(buffer,0,numRead);
		      }
		      outstream.flush();
	      }
	    }
  }
  public static void send(final File file, final OutputStream outstream,final ProgressUpdater pu,final Context con) throws IOException {
    // A plain file goes as a one-entry batch; anything else is handled as a directory.
    if(file.isFile()) {
      final File[] files={file};
      sendFiles(files,outstream,pu,con);
    } else {
      final File[] topdir={file};
      // Announce the directory, then enter it so that its files and subdirectories are written
      // inside it.
      createDirs(topdir,outstream);
      chDir(file.getName(),outstream);
      final File[] files=file.listFiles(new FileFilter() {

        @Override
        public boolean accept(final File pathname) {
          return pathname.isFile();
        }
      });
      final File[] dirs=file.listFiles(new FileFilter() {

        @Override
        public boolean accept(final File pathname) {
          return !pathname.isFile();
        }
      });
      // listFiles returns null on failure, so both lists are guarded, and files are sent before
      // descending. For dir a holding file x and empty dir b the stream gets: 2,1,a; 4,a;
      // 1,1,x,data; 2,1,b; then from the recursion 2,1,b; 4,b; 6; and finally 6 here.
      if(files!=null&&files.length>0)sendFiles(files,outstream,pu,con);
      if(dirs!=null&&dirs.length>0) {
        createDirs(dirs,outstream);
        for(final File dir : dirs) {
          send(dir,outstream,pu,con);
        }
      }
      // Leaves the directory entered by chDir above, so every opcode 4 has a matching 6.
      upDir(outstream);
    }
  }
  
  /**
   * Opcode 5 batch: per entry it writes a label, the file name and the contents. The label comes
   * from the archive only when both act and pu are non-null and the archive can be parsed.
   * Otherwise it is the fixed fallback text.
   */
  public static void sendApps(final File[] file, final OutputStream outstream,final ProgressUpdater pu,final Activity act) throws IOException {
    ByteStream.toStream(outstream, 5);
    final int cnt_files = file.length;
    ByteStream.toStream(outstream,cnt_files);
    android.content.pm.PackageManager pm=null;
    // The label lookup needs both act and pu, because that branch also calls pu.clear and
    // pu.setInfo.
    if(act!=null&&pu!=null)pm=act.getPackageManager();
    for(int cur_file=0;cur_file<cnt_files;cur_file++) {
      final String name;
      if(pm!=null){
    	  pu.clear();
    	  android.content.pm.PackageInfo pi=pm.getPackageArchiveInfo(file[cur_file].getAbsolutePath(), android.content.pm.PackageManager.GET_ACTIVITIES);
    	  android.content.pm.ApplicationInfo ai=pi!=null?pi.applicationInfo:null;
    	  name=ai!=null?pm.getApplicationLabel(ai).toString():"Unknown Application";
    	  pu.setInfo(act.getString(R.string.nfc_sending)+": "+name);
      } else
    	  name="Unknown Application";
      ByteStream.toStream(outstream,name);
      ByteStream.toStream(outstream,file[cur_file].getName());
      ByteStream.toStream(outstream,file[cur_file],pu);
    }
  }
  /**
   * Ends the command sequence with opcode 255, then flushes and closes, so no command can follow
   * on this stream.
   */
  public static void endCmds(final OutputStream outstream) throws IOException {
    ByteStream.toStream(outstream,255);
    outstream.flush();
    outstream.close();
  }
  public static void createDirs(final File[] dirs,final OutputStream outstream) throws IOException {
    ByteStream.toStream(outstream, 2);
    final int cnt_dirs = dirs.length;
    ByteStream.toStream(outstream,cnt_dirs);
    for(int cur_file=0;cur_file<cnt_dirs;cur_file++)
      ByteStream.toStream(outstream,dirs[cur_file].getName());
  }
  public static void reset2BaseDir(final OutputStream outstream) throws IOException {
    ByteStream.toStream(outstream,3);
  }
  public static void upDir(final OutputStream outstream) throws IOException {
    ByteStream.toStream(outstream,6);
  }
  public static void chDir(final String dir,final OutputStream outstream) throws IOException {
    ByteStream.toStream(outstream,4);
    ByteStream.toStream(outstream,dir);
  }
  public static void openFolder(final OutputStream outstream) throws IOException {
    ByteStream.toStream(outstream,7);
  }
  
}
