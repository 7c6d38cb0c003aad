package com.fenlerel.f.storage;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.f.contract.DataSink;
import com.fenlerel.f.contract.PronouncerException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WavFileSink implements DataSink {

	protected FileOutputStream stream;
	protected File file;

	@Override
	public void finish() throws PronouncerException {
		try {
			// The stream is closed before playback so every written byte is in the file; nulling
			// it keeps cleanup from closing it a second time.
			stream.close();
			stream = null;

			start(file.getAbsolutePath());

		} catch (Exception e) {
			// On any failure the partly written file is deleted and the sink has to be opened
			// again.
			cleanup();
			throw new PronouncerException(3, e
					.getMessage());
		} // catch
	}

	@Override
	public void start(String downlaodedWavFile) {
		// The previous word's track is released only now: releasing it right after stop() would
		// cut off the audio still buffered in stream mode.
		if (track != null)
			track.release();

		// Create an AudioTrack object
		 int bufsize = AudioTrack.getMinBufferSize(16000,
						AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT);
		// The output format is fixed at 16 kHz mono 16-bit PCM, whatever the file's own header
		// says.
		track = 
	      new AudioTrack(
	         // Specifies the streaming type
	         AudioManager.STREAM_MUSIC,
	         // Sets the initial sample rate (in Hz)
	         16000, 
	         // Selects the mono channel configuration
	         AudioFormat.CHANNEL_OUT_MONO,
	         // Specifies the PCM 16 bit encoding format
	         AudioFormat.ENCODING_PCM_16BIT,
	         // Specifies the minimum buffer size (in bytes)
	         bufsize,
	         // Sets the AudioTrack operating mode
	         AudioTrack.MODE_STREAM);


		// try to play just downloaded aFile
		ByteArrayOutputStream dataWithHeader = new ByteArrayOutputStream();
		byte[] buffer = new byte[1000];
		FileInputStream fin;
		try {
			fin = new FileInputStream(new File(downlaodedWavFile));
				try {
					int length = -1;
					while ((length = fin.read(buffer)) >=0)
						dataWithHeader.write(buffer, 0, length);
				} finally {
					fin.close();
				}

			// skip the header and write the data from it
			byte[] dataArray = dataWithHeader.toByteArray();
							
			// start to play
			track.play();
			int written = 0;
			// The first 44 bytes are taken as the WAV header and are never sent to the track.
			for (int idx = 44; idx < dataArray.length; idx += written) {
				written = track.write(dataArray, idx, dataArray.length - idx);
				if (written <= 0)
					break;
			}
			
			track.stop();
			
		} catch (IOException e) {
			// start() declares no checked exceptions, so the error is rethrown unchecked
			throw sneakyThrow(new PronouncerException(3, e
					.getMessage()));
		}// catch IOException
	}

	@Override
	public void write(byte[] aBuf, int aLen) throws PronouncerException {
		try {
			stream.write(aBuf, 0, aLen);

		} catch (IOException e) {
			cleanup();
			throw new PronouncerException(3, e
					.getMessage());
		}
	}

	/**
	 * Both fields are nulled, so running this again after a failure does nothing.
	 */
	void cleanup() {
		// remove stream's aFile if exists
		if (file != null) {
			file.delete();
			file = null;
		}

		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		stream = null;
	}

	@Override
	public void open(String aContentType) throws PronouncerException {
		// mark the file for deletion on exit
		file = new File(aContentType);
		// Downloaded files last only for the life of the process, so the cache must be filled
		// again after a restart.
		file.deleteOnExit();

		// ensure parent exists
		File fileP = file.getParentFile();
		if (fileP != null)
			fileP.mkdirs();

		// try to open new aFile
		stream = null;
		try {
			stream = new FileOutputStream(file);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new PronouncerException(3, e
					.getMessage());
		}
	}

	/**
	 * The cast is erased at run time, so a checked exception leaves undeclared; the return type
	 * only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
	 private AudioTrack track;

}
