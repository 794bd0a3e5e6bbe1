/*
 * Lets the user pick a video and either compress it to MP4 through Transcoder or build a GIF from
 * sampled frames on a background thread, writing into a temp file in the cache dir that can then
 * be copied to a document the user chooses. The busy flag blocks overlapping runs and saves;
 * cancelled and task let the cancel button and onDestroy stop work; fail resets state and deletes
 * partial output. For the GIF, a 7,300 ms 1920×1080 video gives 7300/200 = 36 frames at scale
 * 256/1920, so 256×144. Request codes 10 (pick) and 11 (save) route picker results back into
 * onActivityResult.
 */
package com.fenrinia.box;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.otaliastudios.transcoder.Transcoder;
import com.otaliastudios.transcoder.TranscoderListener;
import com.otaliastudios.transcoder.strategy.DefaultVideoStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Future;

public class VideoToolsActivity extends ScreenActivity {
    /**
     * gif comes from the "gif" intent extra once in onCreate and fixes the mode for the activity's
     * life; busy is set by convert and cleared on completion or in fail.
     */
    boolean gif, busy;
    /**
     * cancelled is volatile because the GIF thread reads it before each frame while the UI thread
     * sets it; task only ever holds the Transcoder future, so a GIF run stops through the flag
     * alone.
     */
    TextView status; Uri source; File output; Future<Void> task; volatile boolean cancelled;
    /**
     * The cancel action reads task into a local so the null check and cancel call use the same
     * reference.
     */
    @Override public void onCreate(Bundle b){super.onCreate(b);gif=getIntent().getBooleanExtra("gif",false);setup(gif?"视频转GIF":"视频压缩","本机处理 · 不上传视频");LinearLayout c=card(gif?"生成动态图片":"压缩为 MP4");
        paragraph(c,gif?"将视频开头最多10秒转成GIF，长边256像素、每秒5帧，无声音。":"输出为H.264 MP4，最长边720像素，目标码率约1.2Mbps；实际体积取决于原视频，可能不会更小。");status=Ui.text(this,"请选择一个视频",14,Ui.MUTED,false);c.addView(status);action(c,"选择视频",true,()->{if(busy)return; startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE),10);});action(c,"开始处理",true,this::convert);action(c,"保存结果到文件",false,()->{if(output==null||!output.exists()||busy){toast("请先完成处理");return;}startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).setType(gif?"image/gif":"video/mp4").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE,gif?"黑猫动画.gif":"黑猫压缩.mp4"),11);});action(c,"取消处理",false,()->{cancelled=true;Future<Void> t=task;if(t!=null)t.cancel(true);});}
    /**
     * A new temp file in the cache dir is created per run, and an earlier result's file is
     * deleted; the GIF path runs on its own thread, while MP4 goes through Transcoder with a 720 px
     * long-side cap and 1,200,000 bit/s.
     */
    void convert(){if(busy)return;if(source==null){toast("请先选择视频");return;}busy=true;cancelled=false;if(output!=null)output.delete();try{output=File.createTempFile("video-",gif?".gif":".mp4",getCacheDir());}catch(Exception e){busy=false;toast("无法创建输出文件");return;}status.setText("处理中…");if(gif){new Thread(this::makeGif,"video-gif").start();return;}try{task=Transcoder.into(output.getAbsolutePath()).addDataSource(this,source).setVideoTrackStrategy(DefaultVideoStrategy.atMost(720).bitRate(1_200_000).build()).setListener(new TranscoderListener(){public void onTranscodeProgress(double p){status.setText("压缩中 "+(int)(p*100)+"%");}public void onTranscodeCompleted(int code){busy=false;status.setText("处理完成，大小 "+(output.length()/1024)+" KB，可保存到文件");}public void onTranscodeCanceled(){fail("已取消");}public void onTranscodeFailed(Throwable e){fail("视频格式不支持或处理失败");}}).transcode();}catch(Exception e){fail("无法处理该视频");}}
    // Samples one frame every 200 ms, at most 50 frames, scaled so the long side is at most 256 px.
    void makeGif(){MediaMetadataRetriever r=new MediaMetadataRetriever();boolean ok=false;try{r.setDataSource(this,source);int frames=(int)Math.min(50,Math.max(1,Long.parseLong(r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))/200));Bitmap first=r.getFrameAtTime(0,MediaMetadataRetriever.OPTION_CLOSEST);if(first==null)throw new IOException();float s=Math.min(1f,256f/Math.max(first.getWidth(),first.getHeight()));int w=Math.max(1,Math.round(first.getWidth()*s)),h=Math.max(1,Math.round(first.getHeight()*s));first.recycle();try(SimpleGif gif=new SimpleGif(new FileOutputStream(output),w,h)){for(int i=0;i<frames;i++){if(cancelled)throw new InterruptedException();Bitmap src=Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1?r.getScaledFrameAtTime(i*200000L,MediaMetadataRetriever.OPTION_CLOSEST,w,h):r.getFrameAtTime(i*200000L,MediaMetadataRetriever.OPTION_CLOSEST);if(src==null)throw new IOException();Bitmap scaled=Bitmap.createScaledBitmap(src,w,h,true);gif.frame(scaled,20);if(scaled!=src)scaled.recycle();src.recycle();int p=(i+1)*100/frames;runOnUiThread(()->{if(!isFinishing())status.setText("转换中 "+p+"%");});}}ok=true;runOnUiThread(()->{busy=false;if(!isFinishing())status.setText("GIF已生成，大小 "+(output.length()/1024)+" KB，可保存到文件");});}catch(Exception e){runOnUiThread(()->fail(cancelled?"已取消":"无法读取视频帧，请尝试其他视频"));}finally{try{r.release();}catch(Exception ignored){}if(!ok&&output!=null)output.delete();}}
    /**
     * Nulling output makes the save button refuse with its "finish first" message; isFinishing
     * keeps a closing screen from being updated.
     */
    void fail(String m){busy=false;if(output!=null)output.delete();output=null;if(!isFinishing())status.setText(m);}
    /**
     * Results that are not OK or carry no URI are ignored; the copy captures output into f so a
     * later run replacing output cannot change what is being written, and a null stream from
     * openOutputStream becomes an IOException and the failure toast.
     */
    @Override protected void onActivityResult(int requestCode,int resultCode,Intent data){super.onActivityResult(requestCode,resultCode,data);if(resultCode!=RESULT_OK||data==null||data.getData()==null)return;if(requestCode==10){source=data.getData();status.setText("视频已选择，可以开始处理");}else if(requestCode==11&&output!=null){Uri target=data.getData();File f=output;new Thread(()->{try(InputStream in=new FileInputStream(f);OutputStream out=getContentResolver().openOutputStream(target)){if(out==null)throw new IOException();byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)out.write(b,0,n);runOnUiThread(()->toast("保存完成"));}catch(Exception e){runOnUiThread(()->toast("保存失败，请重试"));}},"save-video").start();}}
    /**
     * The Transcoder future is cancelled only while a run is in progress; the flag stops a GIF
     * loop at its next frame.
     */
    @Override protected void onDestroy(){cancelled=true;if(task!=null&&busy)task.cancel(true);super.onDestroy();}
}
