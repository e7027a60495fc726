package nz.co.meldavia.android.download;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSALogUtil;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Utility to download a file using a connection (with a timeout) and writing
 * the results directly to the disk.
 *
 * This utility is more memory efficient than downloading the bytes in memory
 * and then writing the result to disk.
 */
public class JSAFileDownloader implements JSAICompositeEventListener<JSAFileDownloader.DownloadEvent>{

    //events
    /**
     * Event fired at the start of the file download.
     * event.progress will be 0.
     */
    public static final String EVENT_DOWNLOAD_START = "download_start";
    /**
     * Event fired when the download has completed successfully.
     * Note that if the 'usePartFile' is true, this event is only fired once
     * the temporary file has been successfully renamed.
     * 
     * event.progress will be 1.
     */
    public static final String EVENT_DOWNLOAD_COMPLETE = "download_complete";
    /**
     * Event fired when the file download has stopped prematurely due to an exception,
     * or when the temporary '.part' file could not be renamed.
     * event.progress will be 0.
     */
    public static final String EVENT_DOWNLOAD_ERROR = "download_error";
    /**
     * Event fired when the file download has been stopped on request.
     * event.progress will be the progress reached when the download stopped.
     */
    public static final String EVENT_DOWNLOAD_STOPPED = "download_stopped";
    /**
     * Event fired at every progress update of the download.
     * The frequency of these events can be controlled by calling
     * the <code>setEventProgressGranularity()</code> method.
     */
    public static final String EVENT_DOWNLOAD_PROGRESS_UPDATE = "download_progress_update";

    private static final String HTTP_REQUEST_HEADER_RANGE = "Range";
    private static final String HTTP_REQUEST_HEADER_CONNECTION = "Connection";
    private static final String HTTP_RESPONSE_HEADER_CONTENT_RANGE = "Content-Range";
    private static final int HTTP_RESPONSE_CODE_OK = 200;
    private static final int HTTP_RESPONSE_CODE_PARTIAL_CONTENT = 206;
    private static final Pattern CONTENT_RANGE_RESPONSE_HEADER_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
    private String[] mPermittedContentTypes;
    private volatile boolean mStop;
    private boolean mUsePartFile; //downloading to a '.part' file that is then renamed once the download is complete

    //progress events are only fired when the progress exceeds this granularity
    private double mEventProgressGranularity = 0.05;
    private long mConnectionTimeout = 30000;
    private long mReadTimeout = 30000;
    private State mCurrentState = State.NOT_STARTED;
    
    //the number of bytes to process at one time when collecting
    //bytes from the input stream and writing the bytes to the disk
    private int mBufferSizeBytes = 1024;
    
    //composite listener for firing events to registered listeners
    private final JSACompositeEventListener<DownloadEvent> mEventListener =
        new JSACompositeEventListener<DownloadEvent>();
    
    //--------------------------------------------------------------
    // exceptions
    //--------------------------------------------------------------
    /**
     * Exception thrown when an invalid content type is encountered.
     */
    public static final class InvalidContentTypeException extends Exception{
        
        private static final long serialVersionUID = 696814324888478685L;
        private String mContentType;
        
        private InvalidContentTypeException(String contentType){
            super("invalid content type: " + contentType);
            mContentType = contentType;
        }
        private InvalidContentTypeException(String contentType, String message){
            super(message);
            mContentType = contentType;
        }
        /**
         * Get the offending content type.
         */
        public String getContentType(){
            return mContentType;
        }
        
    }
    //--------------------------------------------------------------
    //events
    //--------------------------------------------------------------
    /**
     * Download start, progress and complete events.
     * @see EVENT_DOWNLOAD_START
     * @see EVENT_DOWNLOAD_COMPLETE
     * @see EVENT_DOWNLOAD_PROGRESS_UPDATE
     */
    public static final class DownloadEvent extends JSAEvent{

        private String mType;
        private double mProgress;
        
        private DownloadEvent (String type, double progress){
            mType = type;
            mProgress = progress;
        }
        private DownloadEvent (String type){
            mType = type;
        }
        
        public String getType(){
            return mType;
        }
        /**
         * Get the progress of the download as a number in the range
         * [0,1] where 1 indicates that the download is complete.
         */
        public double getProgress(){
            return mProgress;
        }
    }
    //--------------------------------------------------------------
    // constructors
    //--------------------------------------------------------------
    public JSAFileDownloader() { }
    
    public JSAFileDownloader(long readTimeout) {
        this.mReadTimeout = readTimeout;
    }
    
    public JSAFileDownloader(long connection_timeout, long read_timeout) {
        this.mConnectionTimeout = connection_timeout;
        this.mReadTimeout = read_timeout;
    }
    
    //--------------------------------------------------------------
    // properties
    //--------------------------------------------------------------
    
    /**
     * Set the read timeout (in milliseconds).
     * 
     * @deprecated use {@link #setReadTimeout(long)}
     */
    @Deprecated
    public void setTimeoutDelay(long timeoutDelay) {
        this.mReadTimeout = timeoutDelay;
    }
    
    /**
     * Set the connection timeout (in milliseconds) (0 to disable).
     */
    public void setConnectionTimeout(long connection_timeout) {
        this.mConnectionTimeout = connection_timeout;
    }
    
    /**
     * Set the read timeout (in milliseconds) (0 to disable).
     */
    public void setReadTimeout(long read_timeout) {
        this.mReadTimeout = read_timeout;
    }
    
    /**
     * Set the progress event granularity.
     * A 'EVENT_DOWNLOAD_PROGRESS_UPDATE' event will only be fired if the
     * progress exceeds this value since the previous progress event.
     * The granularity is in the range (0,1].
     */
    public void setEventProgressGranularity(double eventProgressGranularity){
        this.mEventProgressGranularity = eventProgressGranularity;
    }
    
    /**
     * Set the permitted content types.
     * If the response content type does not match any of the permitted types,
     * an <code>InvalidContentTypeException</code> is thrown.
     * @see InvalidContentTypeException
     */
    public void setPermittedContentTypes(String[] types){
        mPermittedContentTypes = types;
    }
    
    
    /**
     * Set whether or not we should download to a temporary '.part' file.
     * This will prevent the destination file being updated whilst the
     * file download is in progress.
     * (Note that between fired progress events, the content downloaded to
     * the temporary '.part' file may not contain the full content received
     * - i.e. if there was an exception mid-way). This should only be an issue
     * if the user downloads to a partial existing file (if there is no pre-existing
     * file, then it's likely that a user will not access the file anyway until the
     * EVENT_DOWNLOAD_COMPLETE event is fired).
     */
    public void setUsePartFile(boolean usePartFile){
        mUsePartFile = usePartFile;
    }
    
    /**
     * Set the number of bytes to process at one time when collecting
     * bytes from the input stream and writing those bytes to the disk.
     */
    public void setBufferSizeBytes(int bufferSizeBytes){
        this.mBufferSizeBytes = bufferSizeBytes;
    }
    
    /**
     * Get the current state of the downloader.
     */
    public State getCurrentState(){
        return mCurrentState;
    }
    
    /**
     * Stop the download.
     * No additional bytes will be read from the input stream nor
     * will they be written to the disk.
     * However, note that there may be a delay between the
     * stop event actually taking effect, whereby any bytes
     * from previously-passed bytes are still written.
     */
    public void stop(){
        mStop = true;
    }
    
    
    //--------------------------------------------------------------
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * 						(note that this path must exist)
     * 		(the file itself need not exist)
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws IOException
     * @throws InvalidContentTypeException the content is not for a permitted content type
     * @see {@link #download(String, File)}
     */
    @Deprecated
    public boolean download(@NonNull String url, @NonNull String to)
        throws IOException, InvalidContentTypeException
    {
        
        return download(url, new File(to));
    }
    
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * 						(note that this path must exist)
     * 		(the file itself need not exist)
     * @param outputStream outputStream to which the response headers and
     *  content are also written.
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws IOException
     * @throws InvalidContentTypeException the content is not for a permitted content type. If this exception is
     * thrown, no bytes will be written to the 'outputStream'.
     */
    @Deprecated
    public boolean download(@NonNull String url, @NonNull String to, @Nullable OutputStream outputStream)
        throws IOException, InvalidContentTypeException
    {
        return download(url, new File(to), outputStream);
    }
    
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * 						(note that this path must exist)
     * 		(the file itself need not exist)
     * @param outputStream outputStream to which the response headers and
     *  content are also written.
     * @param requestHeaders headers to be added to the http request.
     * 
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws IOException
     * @throws InvalidContentTypeException if the content is not for a permitted content type. If this exception is
     * thrown, no bytes will be written to the 'outputStream'.
     * @throws HttpResponseException if a non-successful HTTP response code is received from the server
     */
    @Deprecated
    public boolean download(@NonNull String url, @NonNull String to, @Nullable OutputStream outputStream,
            @Nullable List<Header> requestHeaders) throws IOException, InvalidContentTypeException {
        return download(url, new File(to), outputStream, requestHeaders);
    }
    
    //--------------------------------------------------------------
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * (note that this path must exist)
     * 		(the file itself need not exist)
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws IOException
     * @throws InvalidContentTypeException the content is not for a permitted content type
     */
    public boolean download(@NonNull String url, @NonNull File to)
            throws IOException, InvalidContentTypeException {
        return download(url, to, null);
    }
    
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * (note that this path must exist)
     * 		(the file itself need not exist)
     * @param outputStream outputStream to which the response headers and
     *  content are also written.
     * 
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws InvalidContentTypeException the content is not for a permitted content type.
     * If this exception is thrown, no bytes will be written to the 'outputStream'.
     * 
     * @throws HttpResponseException if a non-successful HTTP response code is received from the server
     * @throws IOException
     */
    public boolean download(@NonNull String url, @NonNull File to, @Nullable OutputStream outputStream)
            throws IOException, InvalidContentTypeException {
        return download(url, to, outputStream, null);
    }
    
    //--------------------------------------------------------------
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * 						(note that this path must exist)
     * 		(the file itself need not exist)
     * @param outputStream outputStream to which the response headers and
     *  content are also written.
     * @param requestHeaders headers to be added to the http request.
     * 
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws IOException
     * @throws InvalidContentTypeException if the content is not for a permitted content type. If this exception is
     * thrown, no bytes will be written to the 'outputStream'.
     * @throws HttpResponseException if a non-successful HTTP response code is received from the server
     */
    @SuppressLint("NewApi")
    public boolean download(@NonNull String url, @NonNull File to, @Nullable OutputStream outputStream,
        @Nullable List<Header> requestHeaders)
        throws IOException, InvalidContentTypeException {
        return download(url, to, outputStream, requestHeaders, false);
    }
    
    //--------------------------------------------------------------
    /**
     * Perform the download.
     *
     * @param url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param to the absolute path of the downloaded file
     * 						(note that this path must exist)
     * 		(the file itself need not exist)
     * @param outputStream outputStream to which the response headers and
     *  content are also written.
     * @param requestHeaders headers to be added to the http request.
     * @param resumePartiallyDownloaded if true, will resume a previously partially-
     * downloaded file (downloading bytes from the offset of the length of the partially
     * downloaded file (i.e. the partially downloaded file must exist, 
     * otherwise this argument has no effect)
     * 
     * @return <code>true</code> if the download was successful, otherwise <code>false</code>
     * @throws IOException
     * @throws InvalidContentTypeException if the content is not for a permitted content type. If this exception is
     * thrown, no bytes will be written to the 'outputStream'.
     * @throws HttpResponseException if a non-successful HTTP response code is received from the server
     */
    @SuppressLint("NewApi")
    public boolean download(@NonNull String url, @NonNull File to, @Nullable OutputStream outputStream,
        @Nullable List<Header> requestHeaders, boolean resumePartiallyDownloaded)
            throws IOException, InvalidContentTypeException {
        
        //initialise
        if (url == null || to == null){
            throw new IllegalArgumentException("url and to properties must be non-null: " + url + ", " + to);
        }
        FileOutputStream fos = null;
        boolean closeFOS = false;
        OutputStream fOut = null;
        boolean closeFOut = false;
        InputStream inputStream = null;
        
        // The state is not reset to NOT_STARTED between calls. A stop requested for an earlier
        // download is cleared here.
        mStop = false;
        mCurrentState = State.STARTED;
        
        try{
            //connection parameters
            HttpParams httpParameters = new BasicHttpParams();
            // Timeouts are narrowed to int. A value above Integer.MAX_VALUE milliseconds wraps to
            // a different number.
            int timeoutConnection = (int)mConnectionTimeout;
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            int timeoutReadMillis = (int)mReadTimeout;
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutReadMillis);
            
            //connect to the content provider
            HttpClient httpClient = new DefaultHttpClient(httpParameters);
            
            File destinationFile = to;
            if (mUsePartFile){
                //downloading to a 'part' file means that the main destination file
                //is updated only when the file is fully downloaded
                destinationFile = generateTempFile(to);
            }
            
            //we resume downloading a partially downloaded file only if the
            //destination file already exists
            long byteOffset = 0;
            // The offset is the size of the existing target file, which is the .part file when
            // that option is on. A resume therefore continues whichever file was being written.
            if (resumePartiallyDownloaded){
                if (destinationFile.exists()){
                    byteOffset = destinationFile.length();
                }
            }
            HttpResponse response = initialiseConnection(httpClient, url, requestHeaders, byteOffset);
            final int responseCode = response.getStatusLine().getStatusCode();
            boolean responseCodeOK = (responseCode == HTTP_RESPONSE_CODE_OK ? true : false);
            boolean responseCodePartialContent = (responseCode == HTTP_RESPONSE_CODE_PARTIAL_CONTENT ? true : false);
            if (!(responseCodeOK || responseCodePartialContent)) {
                throw new HttpResponseException(responseCode, "invalid response");
            }

            // check the content type of the http response (if permitted content types
            // have been specified).
            Header contentTypeHeader = response.getEntity().getContentType();
            String contentType = (contentTypeHeader != null ? contentTypeHeader.getValue() : null);
            // When permitted types are set, a response with no Content-Type header is rejected.
            // The check happens before anything is written to outputStream.
            if (mPermittedContentTypes != null){
                if (contentType == null || !contentTypePermitted(contentType)){
                    throw new InvalidContentTypeException(contentType);
                }
            }
            
            //append response headers to the output stream if one has been given
            if (outputStream != null){
                appendResponseHeadersToOutputStream(response, outputStream);
            }
            
            //content range for responses with partial content
            Header contentRangeHeader = response.getFirstHeader(HTTP_RESPONSE_HEADER_CONTENT_RANGE);
            ContentRangeResponse contentRange = (contentRangeHeader != null ?
                    ContentRangeResponse.parse(contentRangeHeader.getValue()) : null);
            
            // A 206 response without a usable Content-Range leaves no way to know where the bytes
            // belong in the file, so the download is abandoned.
            if (responseCodePartialContent && contentRange == null){
                throw new IllegalStateException("range invalid");
            }
            
            // Get the size of the file
            long contentLength = (contentRange != null ?
                    contentRange.mLengthBytes : response.getEntity().getContentLength());
            
            // This guards the case where the local file is already longer than the remote one.
            // Resuming would then write past the real end of the file. A length of -1 means the
            // server sent none.
            if (contentLength >= 0 && byteOffset > contentLength){
                throw new IllegalStateException("destination file length: ");
            }
            
            int granularitySteps = 0;
            // With a 206 response, writing starts at the server's reported 'from' offset, not at
            // the offset asked for. The two should match, because the Range header asked for bytes
            // from byteOffset onward.
            int numberOfBytesDownloaded = (contentRange != null ? contentRange.mFromBytes : 0);
            inputStream = response.getEntity().getContent();
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_START, 0d));
            // A buffer size of zero or less makes this allocation throw, or makes read return 0
            // forever.
            byte bytes[] = new byte[mBufferSizeBytes]; //mBufferSizeBytes bytes at once
            // The granularity must be above 0. At zero the division in the progress update below
            // yields infinity or NaN.
            double nextProgressEvent = mEventProgressGranularity;

            iterateThroughStream:
            while (!mStop) {

                int count;
                if ((count = inputStream.read(bytes)) != -1) {
                    
                    //write the bytes to the disk
                    if (! writeBytesToDisk(destinationFile, bytes, numberOfBytesDownloaded, count)){
                        throw new IllegalStateException("failure to write bytes to disk: " + destinationFile);
                    }
                    
                    if (outputStream != null){
                        outputStream.write(bytes, 0, count);
                        outputStream.flush();
                    }

                    numberOfBytesDownloaded += count;
                    // Progress is bytes received so far over the total length, counting any
                    // resumed offset. For example, with a 1000-byte total, a resume at 400 and 100
                    // new bytes, progress is 500/1000 = 0.5. If the server sends no length,
                    // getContentLength() is negative and progress goes negative.
                    double progress = (double)numberOfBytesDownloaded / contentLength;
                    if (progress >= nextProgressEvent){
                        // Snap to the next multiple of the granularity above the current progress,
                        // so a big jump fires one event, not several. For example, with
                        // granularity 0.05 and progress 0.37, granularitySteps is 7 and the next
                        // event fires at 0.40.
                        granularitySteps = (int)(progress / mEventProgressGranularity);
                        nextProgressEvent = mEventProgressGranularity * (granularitySteps + 1);
                        mEventListener.onEvent(new DownloadEvent(
                                EVENT_DOWNLOAD_PROGRESS_UPDATE, progress));
                    }
                    
                }
                else if (contentLength >= 0 && numberOfBytesDownloaded != contentLength) {

                    //the input stream has closed prematurely yet the total number
                    //of bytes available indicates more bytes remaining to download
                    throw new FileNotFoundException("input stream incomplete");
                }
                else {
                    //the input stream has closed and we have received
                    //all bytes
                    break iterateThroughStream;
                }

            }
            
            // mStop is checked after the loop, so a stop requested after the final read still
            // reports STOPPED rather than COMPLETE.
            if (mStop){
                //file download stopped by user
                mCurrentState = State.STOPPED_ON_REQUEST;
                double progress = (double)numberOfBytesDownloaded / contentLength;
                mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_STOPPED, progress));
                return false;
            }
            else if (mUsePartFile && destinationFile != null){
                //the part file has been downloaded successfully.
                //now we rename it to the given file name
                if (!destinationFile.renameTo(to)){
                    mCurrentState = State.STOPPED_ON_EXCEPTION;
                    mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
                    return false;
                }
            }
            
            mCurrentState = State.FINISHED;
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_COMPLETE, 1));
            return true;
            
        } catch (Exception e) {

            mCurrentState = State.STOPPED_ON_EXCEPTION;
            mEventListener.onEvent(new DownloadEvent(EVENT_DOWNLOAD_ERROR));
            
            // Checked exceptions keep their type. Runtime failures, such as the
            // IllegalStateExceptions above or a number format error, are wrapped as IOException so
            // the method only throws its declared types.
            if (e instanceof InvalidContentTypeException){
                throw (InvalidContentTypeException)e;
            }
            else if (e instanceof IOException){
                throw (IOException)e;
            }
            else {
                // The IOException(Throwable) constructor is only available from API 9. Older
                // platforms keep only the message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
                    throw new IOException(e);
                }
                else {
                    throw new IOException(e.getMessage());
                }
            }

        }
        finally{
            
            //close input stream
            if (inputStream != null){
                try{
                    inputStream.close();
                }
                catch (Exception e){
                    JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
                }
            }
            
            // closeFOut and closeFOS are never set to true here, so these blocks never run.
            if (closeFOut){
                try{
                    fOut.flush();
                }
                catch (Exception e){
                    JSALogUtil.e("error flushing file output stream", e, JSAFileDownloader.class);
                }
            }
            
            if (closeFOut){
                try{
                    fOut.close();
                }
                catch (Exception e){
                    JSALogUtil.e("error closing file output stream", e, JSAFileDownloader.class);
                }
            }
            
            if (closeFOS){
                try{
                    fos.flush();
                }
                catch (Exception e){
                    JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
                }
            }
            
            if (closeFOS){
                try{
                    fos.close();
                }
                catch (Exception e){
                    JSALogUtil.e("error closing input stream", e, JSAFileDownloader.class);
                }
            }
            
            // The caller's stream is flushed and closed here even though the caller supplied it.
            // It cannot be reused after download returns.
            if (outputStream != null){
                try{
                    outputStream.flush();
                }
                catch (Exception e){
                    JSALogUtil.e("error flushing output stream", e, JSAFileDownloader.class);
                }
            }
            
            if (outputStream != null){
                try{
                    outputStream.close();
                }
                catch (Exception e){
                    JSALogUtil.e("error closing output stream", e, JSAFileDownloader.class);
                }
            }

        }
    }
    
  
    /**
     * Open a connection to the given URL and return the connection.
     */
    protected HttpURLConnection openConnection(String url) throws MalformedURLException, IOException{
        // This helper is not used by download, which goes through HttpClient instead.
        final URL httpUrl = new URL(url);
        return (HttpURLConnection)httpUrl.openConnection();
        
    }
    
    /**
     * Append the response's headers to the <code>os</code>.
     */
    private void appendResponseHeadersToOutputStream(HttpResponse response, OutputStream os) throws IOException{
        StringBuilder header = new StringBuilder();
        
        //status line
        int responseCode = response.getStatusLine().getStatusCode();
        String responseMessage = response.getStatusLine().getReasonPhrase();
        // The status line is always labelled HTTP/1.1, whatever protocol version the response
        // actually used.
        header.append("HTTP/1.1 " + Integer.toString(responseCode) + " " + responseMessage + "\n");
        
        //all other headers
        Header[] responseHeaders = response.getAllHeaders();
        for (Header responseHeader : responseHeaders) {
            header.append(responseHeader.getName()).append(": ").append(responseHeader.getValue()).append("\n");
        }
        header.append("\n");
        
        //append headers
        byte[] bytes = header.toString().getBytes();
        os.write(bytes, 0, bytes.length);
        
    }
    
    /**
     * Given a specified file, generate a temp file using the extension
     * '.part'.
     */
    public File generateTempFile(File file){
        
        return new File(generateTempFileName(file.getAbsolutePath()));
    }
    
    /**
     * Given a specified file name, retrieve the name of the destination
     * file in which downloaded bytes should be accumulated.
     * @deprecated use {@link #generateTempFile(File)}
     */
    @Deprecated
    protected String generateTempFileName(String fileName){
        return new StringBuilder(String.valueOf(fileName)).append(".part").toString();
    }
    
    /**
     * Given a specified content type, return <code>true</code>
     * if this content type is permitted; otherwise return <code>false</code>.
     */
    private boolean contentTypePermitted(String contentType){

        if (mPermittedContentTypes != null){
            for (String type : mPermittedContentTypes) {
                // Matching is a substring test, so a permitted type of "image" accepts "image/png;
                // charset=x". An empty string in the list would permit every type.
                if (contentType.contains(type)){
                    return true;
                }
            }
            return false;
        }
        return true;
    }
    
    @Override
    public boolean isListenerRegistered(JSAOnEventListener<DownloadEvent> listener){
        return mEventListener.isListenerRegistered(listener);
    }
    
    /**
     * Register on event listener.
     */
    @Override
    public boolean registerListener(JSAOnEventListener<DownloadEvent> listener){
        return mEventListener.registerListener(listener);
    }
    
    /**
     * Register an on event listener and optionally declare the listener as 'weak'.
     * A 'weak' listener will not prevent garbage collection of the listener's
     * parent.
     * If this method is called with 'false' for a listener already
     * registered as 'weak', the listener will be changed to 'non-weak'.
     * If this method is called with 'true' for a listener already
     * registered as 'non-weak', the listener will NOT be changed to 'weak'.
     * We prefer to always keep listeners as 'non-weak' whilst the
     * subscription to an object remains current.
     */
    @Override
    public boolean registerListener(JSAOnEventListener<DownloadEvent> listener, boolean isWeak){
        
        return mEventListener.registerListener(listener, isWeak);
    }
    
    /**
     * Unregister an on event listener.
     */
    @Override
    public boolean unregisterListener(JSAOnEventListener<DownloadEvent> listener){
        return mEventListener.unregisterListener(listener);
    }
    
    //--------------------------------------------------------------
    // utility methods
    //--------------------------------------------------------------
    /**
     * Initialise connection to the given url using a HttpGet request.
     * 
     * @param httpClient associated httpClient
     * @param url url the fully-qualified URL of the file to be
     * 			downloaded.
     * @param requestHeaders optional request headers to be passed with the url.
     * These headers will be added to the HttpGet request.
     * @param byteOffset applied as a range param on the request header
     * @return httpResponse once the connection has been established and the
     * get request executed.
     * 
     * @throws {@link ClientProtocolException} or {@link IOException}
     */
    private static HttpResponse initialiseConnection(@NonNull HttpClient httpClient,
            @NonNull String url,
            @Nullable List<Header> requestHeaders,
            long byteOffset)
            throws ClientProtocolException, IOException{
        
        HttpGet httpRequest = new HttpGet(url);
        
        if (requestHeaders != null){
            //add any headers that need to be added to the request
            //before it is executed
            for (Header header : requestHeaders){
                httpRequest.addHeader(header);
            }
        }
        // No Range header is sent for offset 0, so a fresh download expects a 200 response.
        if (byteOffset != 0){
            httpRequest.addHeader(HTTP_REQUEST_HEADER_RANGE, "bytes=" + byteOffset + "-");
        }
        
        // ask the server to close the connection once the response has been sent
        httpRequest.addHeader(HTTP_REQUEST_HEADER_CONNECTION, "close");

        return httpClient.execute(httpRequest);
        
    }
    
    
    /**
     * Write the given array of bytes to the given file, starting at the byte
     * offset provided and writing the given number of bytes for the file.
     * 
     * A RandomAccessFile is used so that the bytes can be written at
     * the given offset in the file.
     * 
     * @param destinationFile the file to which we are writing the given publish bytes
     * @param publishBytes the bytes to write to the file
     * @param destinationByteOffsetStart the offset at which to start writing the given
     * 			publish bytes.
     * @param numberOfBytesToPublish the number of bytes from the given publish bytes
     * 			to be published to the given destination file
     * @return <code>true</code> if write succeeded, otherwise <code>false</code>
     * @throws IOException
     * @throws IllegalArgumentException for bad argument values
     */
    private static boolean writeBytesToDisk(File destinationFile, byte[] publishBytes,
            int destinationByteOffsetStart, int numberOfBytesToPublish)
            throws IOException{
        
        if (publishBytes == null){
            throw new IllegalArgumentException("bytes invalid");
        }
        if (destinationByteOffsetStart < 0){
            throw new IllegalArgumentException("invalid offset: " + destinationByteOffsetStart);
        }
        if (numberOfBytesToPublish < 0){
            throw new IllegalArgumentException("invalid count: " + numberOfBytesToPublish);
        }
        
        
        // Writing is only allowed at or before the current end of the file, with offset 0 always
        // allowed for a new file, so no hole of unwritten bytes can form. Offset 0 on a missing
        // file passes because length() is then 0.
        if ((destinationFile.exists()
                || destinationByteOffsetStart == 0)
                && destinationByteOffsetStart <= destinationFile.length()){
            
            // Mode "rw" creates the file if needed and does not truncate it, so a write at offset
            // 0, the start of a new download, cuts off the tail of an old, longer file.
            RandomAccessFile out = new RandomAccessFile(destinationFile, "rw");
            try{
                if (destinationByteOffsetStart == 0){
                    out.setLength(0);
                }
                
                out.seek(destinationByteOffsetStart);
                //writes numberOfBytesToPublish bytes from the start of the source bytes
                //at the current file-pointer position
                out.write(publishBytes, 0, numberOfBytesToPublish);
                
                return true;
            }
            finally{
                out.close();
            }
        }
        else{
            return false;
        }
    }
    
    //--------------------------------------------------------------
    /**
     * A content range is the number of content bytes returned in the get
     * response body.
     */
    public static class ContentRangeResponse{
        
        public final int mFromBytes;
        public final int mToBytes;
        public final int mLengthBytes;
        
        public ContentRangeResponse(int fromBytes, int toBytes, int lengthBytes) {
            this.mFromBytes = fromBytes;
            this.mToBytes = toBytes;
            this.mLengthBytes = lengthBytes;
        }
        
        /**
         * Parse the Content-Range response header value.
         * 
         *  Parse the Content-Range: bytes 200-1000/67589
         */
        public static ContentRangeResponse parse(String contentRangeResponse){
            
            Matcher matcher = CONTENT_RANGE_RESPONSE_HEADER_PATTERN.matcher(contentRangeResponse);
            if (!matcher.matches()){
                throw new IllegalArgumentException();
            }
            // The values are parsed as int, so ranges beyond 2^31-1 bytes fail with
            // NumberFormatException, which ends up wrapped as an IOException.
            int fromBytes = Integer.parseInt(matcher.group(1));
            int toBytes = Integer.parseInt(matcher.group(2));
            int lengthBytes = Integer.parseInt(matcher.group(3));
            return new JSAFileDownloader.ContentRangeResponse(fromBytes, toBytes, lengthBytes);
            
        }
    }
    
    //--------------------------------------------------------------
    // enums
    //--------------------------------------------------------------
    public enum State{
        NOT_STARTED,
        STARTED,
        FINISHED,
        STOPPED_ON_REQUEST,
        STOPPED_ON_EXCEPTION
    }
    
}
