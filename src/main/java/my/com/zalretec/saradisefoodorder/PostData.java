/*
 * Uploads an image file to a URL as a multipart/form-data POST and returns the server's reply. The
 * constructor stores the data type, the file path, the target URL and a source tag; triggerPost
 * then sends only "IMAGE" on to PostImage. PostImage decodes the file, re-encodes it as JPEG at a
 * quality chosen by the source tag, streams it as one file_content part and keeps the response
 * body in returnMsg, which triggerPost hands back on success. The call blocks on network I/O, so
 * it has to run off Android's main thread; there, network access throws and the upload reports
 * failure.
 */
package my.com.zalretec.saradisefoodorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

public class PostData {

    /**
     * returnMsg starts empty and is only set after a complete exchange that returns a readable
     * body.
     */
    private String dataType, data, url, returnMsg = "", from;

    public PostData() {
    }

    public PostData(String dataType, String data, String url, String from) {
        this.dataType = dataType;
        this.data = data;
        this.url = url;
        this.from = from;
    }

    /**
     * Returns the response body on success, "FAILED" when an image upload fails at any step, and
     * "ERR" for any type other than "IMAGE"; a null dataType throws instead of returning.
     */
    public String triggerPost(){
        if (dataType.equals("IMAGE")) {
            if(PostImage())
                return returnMsg;
            return "FAILED";
        }
        return "ERR";
    }

    private boolean PostImage() {

        boolean result = false;
        // An empty path fails at once without opening a connection; a null path would throw here,
        // outside the try block.
        if (data.equals("")) {
            result = false;
            return result;
        } else {
            File file = new File(data);
            Log.d("PData", data);

            try {
                URL urlObject = new URL(url);

                Log.d("SARADISEFNB", "Url " + url);

                String filepath = data;

                Log.d("SARADISEFNB", "Path " + filepath);

                Bitmap bitmap;

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The same boundary goes into the Content-Type header and the delimiter lines
                // written below: the part opens with "--*****" plus CRLF and the body closes with
                // "--*****--" plus CRLF.
                String boundary = "*****";

                HttpURLConnection connection = (HttpURLConnection) urlObject.openConnection();
                // The connect wait is capped at 15 s and each read at 10 s; either timeout
                // surfaces as an IOException and a false result.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);

                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("ENCTYPE", "multipart/form-data");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                connection.setRequestProperty("file_content", "image.jpg");

                // Getting the output stream connects, after which setRequestProperty throws
                // IllegalStateException, so all headers must be set before this line.
                DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

                outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                outputStream.writeBytes("Content-Disposition: form-data; name=\"file_content\"; filename=\"" + "image.jpg" + "\" " + lineEnd);
                outputStream.writeBytes("Content-Transfer-Encoding: gzip" + lineEnd);
                outputStream.writeBytes(lineEnd);

                // The path is URL-decoded before the file is read: %20 becomes a space, and a
                // literal + in the path also becomes a space.
                try {
                    filepath = URLDecoder.decode(filepath, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e("Exception Error:", "" + e);
                }
                // decodeFile returns null for a missing or undecodable file; the compress call
                // below then throws, and the generic catch turns that into false.
                bitmap = BitmapFactory.decodeFile(filepath);

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Switching on a null source tag throws NullPointerException. Example: "PROFILE"
                // compresses at quality 50, "SOCIAL" at 100, and any other tag, such as "MENU", at
                // 30.
                switch (from) {
                    case "PROFILE":
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                        break;

                    case "SOCIAL":
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                        break;

                    default:
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
                        break;
                }

                // The JPEG bytes are copied in 1024-byte chunks; a 2500-byte image goes out as
                // 1024, 1024 and 452 bytes.
                InputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
                int maxBufferSize = 1024;
                byte[] buffers = new byte[maxBufferSize];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffers)) != -1) {
                    Log.d("SARADISEFNB", "data Dt=" + buffers.toString());

                    outputStream.write(buffers, 0, bytesRead);
                }
                inputStream.close();

                // This CRLF ends the file bytes ahead of the closing delimiter; without it the
                // server would read the delimiter as part of the image.
                outputStream.writeBytes(lineEnd);
                outputStream.flush();
                outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                outputStream.flush();
                outputStream.close();


                // Asking for the response message finishes sending the request and waits for the
                // status line.
                String responseMsg = connection.getResponseMessage();
                Log.d("SARADISEFNB", responseMsg);

                int response = connection.getResponseCode();
                Log.d("SARADISEFNB", response + "");

                // For status codes of 400 and above getInputStream throws IOException, so an error
                // reply yields false and its body is never read.
                InputStream isw = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(isw, "UTF-8"));

                final StringBuilder res = new StringBuilder();
                final char[] buffer = new char[512];
                int len;
                // The body is decoded as UTF-8 and appended in chunks of up to 512 chars until end
                // of stream.
                while ((len = reader.read(buffer)) != -1) {
                    res.append(buffer, 0, len);
                }
                connection.disconnect();

                String result2 = res.toString();
                Log.d("SARADISEFNB", "response 2 : " + result2);

                returnMsg = result2;
                result = true;

            } catch (MalformedURLException mue) {
                Log.e("SARADISEFNB", "URL Malformed ", mue);
                result = false;
                mue.printStackTrace();
            } catch (IOException ioe) {
                Log.e("SARADISEFNB", "IO Exception ", ioe);
                result = false;
                ioe.printStackTrace();
            } catch (Exception e) {
                Log.e("SARADISEFNB", "Exception ", e);
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }
}
