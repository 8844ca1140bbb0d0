/*
 * Downloads the URL in _target into the file at _filePath on a background thread, resuming a
 * partial file with Range and If-Range headers. The stored last-modified value comes from
 * _download. Bytes are written at an offset through RandomAccessFile, and a percentage is
 * published every _stepSize reads. Outcomes go to a ProgressListener. Call set_filePath,
 * set_target, set_download and setProgressListener before execute(). The listener is dropped after
 * it is told of a finish or a cancel, so it hears about the end of a run once.
 */
package com.sollario.httputils;

import android.os.AsyncTask;

import com.sollario.httputils.DownloaderException.ERROR;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_ProgressDownloader extends AsyncTask<String, Integer, Boolean> {
	
	/**
	 * Number of reads between progress publishes. A publish happens once the counter exceeds this
	 * value, so the default 500 means every 501st read, which is up to 513,024 bytes with the
	 * 1024-byte buffer.
	 */
	private int _stepSize = 500;
	private ProgressListener _progressListener;
	/**
	 * Supplies the stored Last-Modified value used for If-Range and for the change check. It must
	 * be set before execute() whenever a file already exists or the server sends Last-Modified.
	 */
	private PS_Download _download;
	private String _filePath;
	private String _target;
	
	/**
	 * Tells the listener once and then clears it, so any later onProgressUpdate or onPostExecute
	 * call reaches no one.
	 */
	@Override
    protected void onCancelled() {
        super.onCancelled();
        if(_progressListener != null)
        	_progressListener.cancelled();
        _progressListener = null;
    }
	
	
    @Override
    protected Boolean doInBackground(String... sUrl) 
    {
        try 
        {
    		int count;
    		int total=0;
    		File file = new File(this._filePath);
    		// Creates any missing parent directories so that RandomAccessFile can create the file.
    		file.getParentFile().mkdirs();
    		
            URL url = new URL(this._target);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
  
            if(file.exists())
            {
            	// Resume from slightly before the end of what is already on disk
            	if(file.length() >= 1024)
            	{
            		// For example, 5000 bytes on disk gives total 3976 and a header of
            		// "bytes=3976-", so the last 1024 bytes are fetched again. A 600-byte file
            		// resumes at its full length with "bytes=600-".
            		total = (int) file.length() - 1024;
            	}
            	else
            	{
            		total = (int) file.length();
            	}

            	urlConnection.setRequestProperty("Range", "bytes=" + total + "-");
            	// If the server's version no longer matches this value, If-Range makes it answer
            	// 200 with the whole file instead of 206.
            	urlConnection.setRequestProperty("If-Range",_download.get_lastModified());
            }
            
            if(this.isCancelled())
            	return null;
            
            urlConnection.connect();
            
            String serverLastModified = urlConnection.getHeaderField("Last-Modified");
            
            int responseCode = urlConnection.getResponseCode();
            
            // A 200 response carries the body from byte 0, so any partial file is removed and
            // writing restarts at offset 0.
            if (responseCode == HttpURLConnection.HTTP_OK) {
 
                if(file.exists())
                {
                	file.delete();
                	total = 0;
                }
            }
            else if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
            	
            	// Codes below 400 other than 200 and 206 fall through, and their body is read as
            	// is. Codes of 400 and above are mapped to an ERROR and reported from this
            	// background thread. Returning null stops onPostExecute from calling finished.
            	if(responseCode >= 400)
            	{
            		DownloaderException dex = new DownloaderException(null, null, responseCode);
            		
            		switch(responseCode)
            		{
            			case HttpURLConnection.HTTP_BAD_REQUEST:
            				dex.setError(ERROR.REQUEST_BAD_REQUEST);
            				break;
            			case HttpURLConnection.HTTP_UNAUTHORIZED:
            				dex.setError(ERROR.REQUEST_UNAUTHORIZED);
            				break;
            			case HttpURLConnection.HTTP_FORBIDDEN:
            				dex.setError(ERROR.REQUEST_FORBIDDEN);
            				break;
            			case HttpURLConnection.HTTP_NOT_FOUND:
            				dex.setError(ERROR.REQUEST_404);
            				break;
            			case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
            				dex.setError(ERROR.REQUEST_TIMEOUT);
            				break;
            			case HttpURLConnection.HTTP_UNAVAILABLE:
            				dex.setError(ERROR.REQUEST_SERVICE_UNAVAILABLE);
            				break;
            			default:
            				dex.setError(ERROR.REQUEST_OTHERHTTPCODE);
            				dex.setHttpCode(responseCode);
            				break;
            		}
            		
            		_progressListener.failed(dex);
            		return null;
            	}
            }

 
            if(!this.isCancelled())
            {
	            // Compares ignoring case. A response without a Last-Modified header skips this
	            // block.
	            if(serverLastModified != null && !serverLastModified.equalsIgnoreCase(_download.get_lastModified()))
	            {
	            	//The file on the server has changed,
	            	
	            	if(file.exists())
	            	{
		            	//Delete the file as well.
		            	file.delete();
	            	}
	            	if(responseCode == HttpURLConnection.HTTP_PARTIAL)
	            	{
	            		//The partial body belongs after the deleted part: fetch the whole file instead.
	            		urlConnection.disconnect();
	            		// The new connection carries no Range header, so the full file is
	            		// requested and writing restarts at 0.
	            		urlConnection = (HttpURLConnection) url.openConnection();
	            		total = 0;
	            	}
	            }
            }
            
            if(this.isCancelled())
            	return null;
            
            InputStream input = new BufferedInputStream(urlConnection.getInputStream(),8192);
 
            int length = urlConnection.getContentLength();
            // A 206 content length covers only the remaining bytes, so adding total gives the full
            // file size: 10000 + 3976 = 13976. A length of -1 (unknown) stays -1, and the loop
            // then runs until the stream ends.
            if(length != -1) length += total;
            
            // download the file
            byte data[] = new byte[1024];
            RandomAccessFile output = new RandomAccessFile(this._filePath, "rw");
            
            // Writing starts at the resume offset, which overwrites the re-fetched tail.
            output.seek(total);
 
            int i=0;
            
            while ((count = input.read(data, 0, 1024)) != -1) { 
                
            	output.write(data, 0, count);
            	total += count;
            	
            	// Stops as soon as the expected size is reached, even if the stream has not
            	// signalled its end.
            	if(total >= length && length != -1)
            		break;
            	
            	i++;
                if(i > _stepSize)
                {
                    // The percentage is based on absolute file bytes. For example, total 6988 of
                    // 13976 gives 50.
                    float percent = (100f/(float)length) * total;
                    publishProgress((int)percent);
                    i=0;
                }
            	
            	// Checked after each chunk. Breaking out leaves the partial file on disk for a
            	// later resume.
            	if(this.isCancelled())
            		break;
            }
 
            output.close();
            input.close();
        } 
        catch (Exception ex) 
        {
        	ex.printStackTrace();
        	// Any exception is reported as ERROR.EXCEPTION with HTTP code 0.
        	_progressListener.failed(new DownloaderException(DownloaderException.ERROR.EXCEPTION, ex, 0));
            return null;
        }
        
        // A non-null result is what lets onPostExecute call finished.
        return true;
    }
 
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
 
    @Override
    protected void onProgressUpdate(final Integer... progress) 
    {
        super.onProgressUpdate(progress);
        
        if(!this.isCancelled())
        {
	        if(_progressListener != null)
	        	_progressListener.updateProgress(progress[0]);
        }
    }
 
    @Override 
    protected void onPostExecute(final Boolean result) 
    {
        super.onPostExecute(result);
        
        if(_progressListener != null)
        {
        	// A null result means failure was already reported in doInBackground, so finished is
        	// skipped.
        	if(result != null)
        		_progressListener.finished();
        }
        _progressListener = null;
    }
    
    public void setProgressListener(ProgressListener listener)
    {
    	this._progressListener = listener;
    }

	public PS_Download get_download() {
		return _download;
	}

	public void set_download(PS_Download _download) {
		this._download = _download;
	}
	
	public void set_stepSize(int _stepSize) {
		this._stepSize = _stepSize;
	}
    
    public String get_filePath() {
		return _filePath;
	}

	public void set_filePath(String _filePath) {
		this._filePath = _filePath;
	}

	public String get_target() {
		return _target;
	}

	public void set_target(String _target) {
		this._target = _target;
	}
    
    /**
     * updateProgress, finished and cancelled run on the UI thread. failed is called from
     * doInBackground.
     */
    public interface ProgressListener
    {
    	void updateProgress(Integer progress);
    	void failed(DownloaderException ex);
    	void finished();
    	void cancelled();
     }
}
