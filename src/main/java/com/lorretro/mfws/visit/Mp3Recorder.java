package com.lorretro.mfws.visit;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 录音：在自己的线程中从麦克风读取PCM，编码为MP3写入文件
 */
public class Mp3Recorder {

	private static final String TAG = "Mp3Recorder";
	private static final int SAMPLE_RATE = 16000;

	private String outputFile;
	private AudioRecord audioRecord;
	private Thread recordThread;
	private volatile boolean isRecording = false;
	private IOException error;

	public void setOutputFile(String fileName) {
		this.outputFile = fileName;
	}

	/**
	 * 开始录音，录音开始后返回true
	 */
	public boolean startRecording() {
		if (isRecording) {
			return false;
		}
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, 4096) * 2);
		audioRecord.startRecording();
		if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			audioRecord.release();
			audioRecord = null;
			return false;
		}
		error = null;
		isRecording = true;
		recordThread = new Thread(new Runnable() {
			@Override
			public void run() {
				encode();
			}
		}, TAG);
		recordThread.start();
		return true;
	}

	private void encode() {
		LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1, true, false),
				32, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
		byte[] pcm = new byte[encoder.getPCMBufferSize()];
		byte[] mp3 = new byte[encoder.getMP3BufferSize()];
		try (FileOutputStream out = new FileOutputStream(outputFile)) {
			while (isRecording) {
				int read = audioRecord.read(pcm, 0, pcm.length);
				if (read > 0) {
					out.write(mp3, 0, encoder.encodeBuffer(pcm, 0, read - read % 2, mp3));
				} else {
					Thread.sleep(10);
				}
			}
			out.write(mp3, 0, encoder.encodeFinish(mp3));
		} catch (IOException e) {
			error = e;
		} catch (InterruptedException e) {
			Log.e(TAG, "录音线程中断", e);
		} finally {
			encoder.close();
		}
	}

	/**
	 * 停止录音并写完文件；没有开始录音时什么也不做
	 */
	public void stopRecording() throws IOException {
		if (!isRecording) {
			return;
		}
		isRecording = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;
		if (error != null) {
			throw error;
		}
	}
}
