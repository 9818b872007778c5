/*
 * Plays a video inside a sprite node by one of two paths picked in the constructor: a MediaPlayer
 * that renders into a SurfaceTexture bound to an external texture, or a MediaExtractor and
 * MediaCodec that decode frames into separate Y, U and V byte planes drawn as three textures. play
 * records the url and loop flag and, if the file is not yet in ResourceStore, requests it. Each
 * update call runs startIfReady, which prepares the source once it is available. draw does nothing
 * until the prepared, videoReady and frameAvailable flags are all true and the node is visible.
 * release frees whichever path was used, then the surface and the external texture.
 */
package com.media.playback;

import android.graphics.SurfaceTexture;
import android.graphics.SurfaceTexture.OnFrameAvailableListener;
import android.media.AudioManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.view.Surface;

import com.game.engine.core.Engine;
import com.game.engine.core.JsonCallback;
import com.b.a.animation.SpriteNode;
import com.b.a.geometry.ResourceStore;
import com.b.a.geometry.TextureRenderer;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.json.JSONObject;

public class VideoPlayer  extends SpriteNode{
    private MediaCodec codec;
    private MediaExtractor extractor;
    private ByteBuffer[] decoderInputBuffers;
    private ByteBuffer[] decoderOutputBuffers;
    private MediaCodec.BufferInfo decoderBufferInfo;
    private int frameWidth;
    private int frameHeight;
    /**
     * Stride and slice height reported by the codec's output format, falling back to frameWidth
     * and frameHeight when missing or zero; they size the three planes and bound the chroma copy
     * in copyFrame.
     */
    private int alignedWidth;
    private int alignedHeight;
    /**
     * Stays -1 until openExtractor finds a track whose MIME type starts with "video/".
     */
    private int videoTrack = -1;
    /**
     * Raw bytes of the latest decoded output buffer, reallocated only when the buffer size
     * changes.
     */
    private byte[] yuvFrameData;
    private byte[] yPlane;
    private byte[] uPlane;
    private byte[] vPlane;
    private MediaPlayer mediaPlayer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int textureId;
    private int[] textureIds;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Wall-clock time at decoder setup or loop restart; presentation times are compared with the
     * milliseconds elapsed since this moment.
     */
    private long startTimeMs;
    private int decodeState; // 0 = end,1 = got frame, 2 = no frame
    /**
     * Index of the codec output buffer held while decodeState is 1, or -1 or a negative MediaCodec
     * INFO code when no buffer is held.
     */
    private int outputIndex;
    private String sourceUrl;
    /**
     * True once the file is present in ResourceStore, either at play time or when the request
     * callback runs.
     */
    private boolean sourceReady = false;
    private boolean prepared = false;
    /**
     * Starts true, so isEnded reports true before any play call.
     */
    private boolean ended = true;
    /**
     * Set by the SurfaceTexture callback on the MediaPlayer path and by setupDecoder on the
     * decoder path.
     */
    private boolean frameAvailable = false;
    private boolean videoReady = false;
    private boolean looping = false;
    private boolean useDecoder;  //是否使用底层解码方式播放

    public VideoPlayer(boolean useDecoder) {  // 如果是通过获取数据，再解码渲染，则为true
        // 4 vertices × 2 coordinates × 4 bytes per float gives 32 bytes, exactly the eight floats
        // put into each buffer.
        vertexBuffer = ByteBuffer.allocateDirect(4 * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertexBuffer.position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(4 * 4 * 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
        texCoordBuffer.position(0);
        // Texture corners in the order (0,0), (1,0), (0,1), (1,1), matched pairwise with the
        // vertex pairs below.
        texCoordBuffer.put(new float[] {0, 0, 1, 0, 0, 1, 1, 1});

        // 设置视频作为纹理
        textureId = TextureRenderer.getInstance().createExternalTextureId();
        surfaceTexture = new SurfaceTexture(textureId);
        surfaceTexture.setOnFrameAvailableListener(new OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                // updateTexImage in draw then latches the newest frame into the external
                // texture.
                frameAvailable = true;
            }
        });
        surface = new Surface(surfaceTexture);

        float vertexCoords[];
        this.useDecoder = useDecoder;
        // 使用MediaPlayer 播放视频，则设置视频渲染的surface
        if (!useDecoder) {
            // Only the MediaPlayer path creates a player; the decoder path leaves mediaPlayer
            // null, which releasePlayer tolerates.
            this.setupPlayer();
            vertexCoords = new float[] {//左上角开始
                    -1, 1, 0, 1, -1, 0, 0, 0
            };
        } else {
            vertexCoords = new float[] { //左下角开始
                    0, 1, 1, 1, 0, 0, 1, 0
            };
        }
        vertexBuffer.put(vertexCoords);  // 上面两种方式，如果想用一个渲染事件，只有顶点坐标有差别
    }

    private void setupPlayer() {
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setSurface(surface);

        this.mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // The inherited node size takes the video's pixel dimensions once they are known.
                width = mp.getVideoWidth();
                height = mp.getVideoHeight();
                mp.start();
                videoReady = true;
                // frameAvailable is still false here, so draw waits for the first SurfaceTexture
                // frame.
                prepared = true;
            }
        });
        // Playback restarts after any seek, which is how the looping branch of the completion
        // listener resumes.
        this.mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                mp.start();
                videoReady = true;
            }
        });
        this.mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // When looping, seekTo(0) restarts through the seek listener. Otherwise reset
                // drops the source and clearing the flags closes the update and draw gates.
                if (looping) {
                    mp.seekTo(0);
                } else {
                    mp.reset();
                    videoReady = false;
                    frameAvailable = false;
                    ended = true;
                }
            }
        });
        this.mediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                System.out.println("video error(what, extra): (" + what + "," + extra + ")");
                ended = true;
                // Returning false lets MediaPlayer go on to call the completion listener as well.
                return false;
            }
        });
    }
    private void prepareSource() {
        try {
            // The descriptor from createTempAudioFd is used for the video file too; it is the same
            // helper openExtractor uses.
            FileDescriptor descriptor = ResourceStore.getInstance().createTempAudioFd(sourceUrl);
            // reset allows a new data source after an earlier one; a failure leaves the player
            // without a source and marks the video ended.
            this.mediaPlayer.reset();
            this.mediaPlayer.setLooping(this.looping);
            this.mediaPlayer.setDataSource(descriptor);
            // prepare is synchronous, so onPrepared starts playback before this returns.
            this.mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            ended = true;
        }
    }
    public void play(final String url, boolean loop) {
        if (useDecoder) {
            // The new source gets its own decoder, so the one from an earlier play is let go.
            this.releaseDecoder();
        }
        this.sourceUrl = url;
        this.looping = loop;
        this.ended = false;
        // Cleared so that startIfReady prepares this source, also after an earlier video.
        this.prepared = false;

        // When the file is already stored, the next update prepares at once. Otherwise the request
        // callback sets sourceReady, and a later update starts playback.
        sourceReady = ResourceStore.getInstance().hasResource(url);
        if (!sourceReady) {
            Engine.requestFiles(new String[]{url}, new JsonCallback() {
                @Override
                public void onComplete(JSONObject result) {
                    sourceReady = true;
                }
            }, false);
        }
    }
    @Override
    public void update() {
        this.startIfReady();

        // Until a frame can be shown, the node skips its base update entirely.
        if (!this.prepared || !this.isVisible() || !this.videoReady || !this.frameAvailable) {
            return;
        }
        super.update();
        if (this.needsRedraw) {
            this.clearRedrawFlag();
        }
    }

    @Override
    public void draw() {
        // Only the decoder path has a codec; the MediaPlayer path draws from the SurfaceTexture.
        if (!this.prepared || !this.isVisible() || !this.videoReady || !this.frameAvailable || (useDecoder && codec == null)) {
            return;
        }
        if (useDecoder) {
            // decodeFrame leaves yuvFrameData null until the first output buffer arrives, so
            // nothing is drawn before then.
            this.decodeFrame();
            if (yuvFrameData != null) {
                TextureRenderer.getInstance().drawYuvFrame(textureIds, vertexBuffer, texCoordBuffer, this.opacity, yPlane, uPlane, vPlane, frameWidth, frameHeight);
            }
        } else {
            // Latches the newest frame produced by the MediaPlayer into the external texture
            // before it is drawn.
            this.surfaceTexture.updateTexImage();
            TextureRenderer.getInstance().drawExternalTexture(textureId, vertexBuffer, texCoordBuffer, this.opacity);
        }
    }
    @Override
    public void release() {
        super.release();
        if (useDecoder) {
            this.releaseDecoder();
        } else {
            this.releasePlayer();
        }
        if(this.surfaceTexture != null) {
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
        if(this.surface != null) {
            this.surface.release();
            this.surface = null;
        }
        // The external texture is created in the constructor, so it is freed for both paths.
        if (this.textureId >= 0){
            TextureRenderer.getInstance().deleteTexture(textureId);
        }
    }

    private void clearRedrawFlag() {
        this.needsRedraw = false;
    }
    public boolean isEnded() {
        return ended;
    }
    private void startIfReady() {
        // Runs setup at most once per play call: after a play, prepared is false until this method
        // runs again.
        if (!this.sourceReady || this.prepared){
            return;
        }

        // prepared is set before setup, so setup is tried once per play even if it fails.
        this.prepared = true;
        if (useDecoder) {
            this.setupDecoder();
        } else {
            this.prepareSource();
        }
    }

    private void setupDecoder() {
        boolean ok = this.openExtractor();
        if (!ok) {
            ended = true;
            return;
        }

        ok = this.configureCodec();
        if (!ok) {
            ended = true;
            return;
        }

        // One texture each for the Y, U and V planes, as passed to drawYuvFrame.
        textureIds = new int[3];
        textureIds[0] = TextureRenderer.getInstance().generateTextureId();
        textureIds[1] = TextureRenderer.getInstance().generateTextureId();
        textureIds[2] = TextureRenderer.getInstance().generateTextureId();

        // The decoder path gets no SurfaceTexture callback, so the gates checked in update and
        // draw are opened here.
        videoReady = true;
        frameAvailable = true;
        // Buffer arrays indexed by the indices that dequeueInputBuffer and dequeueOutputBuffer
        // return.
        decoderInputBuffers = codec.getInputBuffers();
        decoderOutputBuffers = codec.getOutputBuffers();
        decoderBufferInfo = new MediaCodec.BufferInfo();
        startTimeMs = System.currentTimeMillis();
        // State 2 makes the first decodeFrame skip the wait and go straight to feeding and
        // draining.
        decodeState = 2;
        outputIndex = -1;
    }

    private void decodeFrame() {
        if (ended || decodeState == 0){
            return;
        }

        if (decodeState == 1) {// 上一次有数据
            // Example: a buffer stamped 40000 µs is due at 40 ms. If only 25 ms have passed since
            // startTimeMs, decodeFrame returns and draw repeats the planes already copied. At 40
            // ms or later the buffer is released and decoding moves on.
            if (decoderBufferInfo.presentationTimeUs == 0 // 不需要等待
                    || decoderBufferInfo.presentationTimeUs / 1000 <= System.currentTimeMillis() - startTimeMs) {// 解码时间通过render才能清除缓冲
                if (outputIndex >= 0) {
                    // Rendering is false because the codec has no output surface; the frame was
                    // already copied into the planes.
                    codec.releaseOutputBuffer(outputIndex, false);
                    decodeState = 2;
                }
            } else {
                return;
            }
        }
        // Each call queues at most one input sample and takes at most one output buffer.
        feedInput();
        drainOutput(); // decodeState = 2 ,先获取到底层数据放入ByteBuffer缓冲中
    }

    /**
     * 打开数据提取器
     */
    private boolean openExtractor() {
        try {
            extractor = new MediaExtractor();
            FileDescriptor descriptor = ResourceStore.getInstance().createTempAudioFd(sourceUrl);
            extractor.setDataSource(descriptor);

        } catch (Exception e) {  // 打开失败
            // Any failure here makes setupDecoder mark the video ended.
            return false;
        }

        // Only the first video track is used; audio tracks are never selected.
        for (int i = 0; i < extractor.getTrackCount(); ++i) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                videoTrack = i;
                break;
            }
        }

        if (videoTrack == -1) {
            return false;
        }
        extractor.selectTrack(videoTrack);
        return true;
    }

    private boolean configureCodec() {
        MediaFormat inputFormat = extractor.getTrackFormat(videoTrack);
        String mime = inputFormat.getString(MediaFormat.KEY_MIME);
        frameWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        frameHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);
        try {
            codec = MediaCodec.createDecoderByType(mime);
        }catch (Exception exception){
            System.out.println("not support mime!");
        }

        if (codec == null){
            return false;
        }

        // Configured with no surface, so decoded frames come back as bytes in the output buffers.
        codec.configure(inputFormat, null, null, 0);
        MediaFormat outputFormat = codec.getOutputFormat();
        try {
            // These format keys may be absent; the exception leaves zeros, which the next check
            // replaces with the frame size.
            alignedWidth = outputFormat.getInteger("stride");
            alignedHeight = outputFormat.getInteger("slice-height");
        }catch (Exception ex) {
            alignedWidth = 0;
            alignedHeight = 0;
        }

        if(alignedWidth == 0 || alignedHeight == 0) {
            alignedWidth = frameWidth;
            alignedHeight = frameHeight;
        }

        int yFrameSize = alignedWidth * alignedHeight;
        // Example: for 1280×720 with no stride reported, Y takes 921600 bytes and U and V 230400
        // each.
        int uFrameSize = alignedWidth / 2 * alignedHeight / 2;
        int vFrameSize = alignedWidth / 2 * alignedHeight / 2;
        yPlane = new byte[yFrameSize];
        uPlane = new byte[uFrameSize];
        vPlane = new byte[vFrameSize];
        codec.start();
        return true;
    }



    private void feedInput() {
        // Waits up to 10000 µs (10 ms); a negative index means no input buffer is free yet.
        int decoderInputBufferIndex = codec.dequeueInputBuffer(10000L);
        if (decoderInputBufferIndex < 0) {// -1, 还没准备好
            return;
        }
        ByteBuffer inputBuffer = decoderInputBuffers[decoderInputBufferIndex];
        int sampleSize = extractor.readSampleData(inputBuffer, 0);
        if (sampleSize < 0) {
            // Once the extractor has no more samples, an empty buffer carrying the end-of-stream
            // flag is queued.
            codec.queueInputBuffer(decoderInputBufferIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);// 清空，为解码做最后准备
        } else {
            codec.queueInputBuffer(decoderInputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0); // 放入extractor读取数据,进入decode队列中
            extractor.advance(); // 下一个
        }
    }

    private void drainOutput() {
        decodeState = 2;// 缓冲区0数据，说明没新的的数据
        // Returns a buffer index of zero or more, or one of the negative INFO constants handled
        // below.
        outputIndex = codec.dequeueOutputBuffer(decoderBufferInfo, 10000L);// 获取底层的数据，获取成功就说明有解码好数据
        switch (outputIndex) {
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                break;
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: //表示Buffer有变化
                decoderOutputBuffers = codec.getOutputBuffers();
                break;
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                break;
            default:
                // The end-of-stream buffer is not copied; the check after the switch handles
                // looping or ending.
                if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }

                ByteBuffer buffer = decoderOutputBuffers[outputIndex];
                if (yuvFrameData == null || yuvFrameData.length != decoderBufferInfo.size) {// 初始化
                    yuvFrameData = new byte[decoderBufferInfo.size];
                }
                // Fills the whole array from the buffer; the position reset afterwards readies the
                // buffer for its next use.
                buffer.get(yuvFrameData);// 将输出缓冲中的数据放入缓存中
                buffer.position(decoderBufferInfo.offset);
                buffer.rewind();// 重置位置
                copyFrame(yuvFrameData);
                decodeState = 1;
        }

        // Looping rewinds the extractor and the clock together, so presentation times count from
        // the new start.
        if ((decoderBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            if (looping) {
                extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                startTimeMs = System.currentTimeMillis();
                // Flush discards samples still queued from before the seek.
                codec.flush(); //MediaExtractor调用seek后,想清除之前残留数据,必须调用flush方法
                decoderBufferInfo = new MediaCodec.BufferInfo();
                outputIndex = -1;
                decodeState = 2;
            } else {
                // State 0 and ended stop decodeFrame; draw keeps drawing the last planes.
                decodeState = 0;
                ended = true;
            }
        }
    }

    private void releasePlayer() {
        if (this.mediaPlayer == null) {
            return;
        }
        // Stop comes before release, and the field is cleared so a second call returns early.
        this.mediaPlayer.stop();
        this.mediaPlayer.release();
        this.mediaPlayer = null;
    }
    private void releaseDecoder() {
        // Setting ended stops decodeFrame even if the node is drawn again before a new setup.
        ended = true;
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        if (textureIds != null) {
            for (int id : textureIds) {
                TextureRenderer.getInstance().deleteTexture(id);
            }
            textureIds = null;
        }
    }


    /**
     * Splits a frame laid out as the full Y plane followed by interleaved U,V byte pairs. Example
     * with a 4×2 aligned size: bytes 0 to 7 are Y, then U is read at 8 and 10 and V at 9 and 11.
     */
    private void copyFrame(byte[] data){

        int i = 0;
        int ySize = this.yPlane.length;
        System.arraycopy(data, 0, this.yPlane, 0, ySize);
        i += ySize;
        int uCount = 0;
        int vCount = 0;
        // U、V 数据交错存放在Y数据之后
        while (i < alignedWidth * alignedHeight * 3 / 2) {
            this.uPlane[uCount] = data[i];
            // Stops before reading data[i + 1] when the chroma region has odd length, so the last
            // U byte has no matching V.
            if (i == alignedWidth * alignedHeight * 3 / 2 - 1) {
                break;
            }
            this.vPlane[vCount] = data[i + 1];
            uCount++;
            vCount++;
            i = i + 1 + 1;
        }
    }
}
