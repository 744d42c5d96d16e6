/*
 * Builds a multipart/form-data request body for Volley and hands the raw network response to the
 * listener unchanged. getBody writes one part for each non-null text parameter from getParams,
 * then one part for each file from getByteData, opens every part with the boundary line, and ends
 * with the closing boundary. Subclasses supply the files by overriding getByteData. Text goes
 * through getParamsEncoding, and the boundary is fixed when the request is created, so the
 * content-type header and the body agree.
 */
package fr.melbera.lescartons.Utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * POST as multipart/form-data: the text fields of getParams() and the files of getByteData().
 * Null params, and a null getByteData(), are left out of the body.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    private static final String TWO_HYPHENS = "--";
    /**
     * Set once per request from the clock; getBodyContentType announces this same value, so with
     * apiclient-1000 each part opens with --apiclient-1000 and the body ends with
     * --apiclient-1000--.
     */
    private final String mBoundary = "apiclient-" + System.currentTimeMillis();

    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            Map<String, String> params = getParams();
            if (params != null) {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    // A null value would otherwise be written out as the text null, so that field
                    // is left out of the body.
                    if (entry.getValue() == null) {
                        continue;
                    }
                    writeString(bos, TWO_HYPHENS + mBoundary + LINE_END);
                    // The blank line after the header is what separates a part's headers from its
                    // value in the multipart format.
                    writeString(bos, "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END);
                    writeString(bos, entry.getValue() + LINE_END);
                }
            }

            Map<String, DataPart> data = getByteData();
            if (data != null) {
                for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                    DataPart part = entry.getValue();
                    writeString(bos, TWO_HYPHENS + mBoundary + LINE_END);
                    writeString(bos, "Content-Disposition: form-data; name=\"" + entry.getKey()
                            + "\"; filename=\"" + part.fileName + "\"" + LINE_END);
                    writeString(bos, "Content-Type: " + part.type + LINE_END + LINE_END);
                    // File bytes are written as they are, with no text encoding; the line end
                    // after them keeps the next boundary on a line of its own.
                    bos.write(part.content);
                    writeString(bos, LINE_END);
                }
            }

            // The closing boundary carries two hyphens on both sides, which marks the end of the
            // whole body.
            writeString(bos, TWO_HYPHENS + mBoundary + TWO_HYPHENS + LINE_END);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    private void writeString(ByteArrayOutputStream bos, String text) throws IOException {
        bos.write(text.getBytes(getParamsEncoding()));
    }

    // Files to send, by form field name
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // By default no files are sent, and getBody then writes only the text parts and the
        // closing boundary.
        return null;
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The whole NetworkResponse becomes the result, with its status, headers and bytes, and
        // its cache entry is taken from the same response.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file of the form: its name, its bytes and its MIME type.
     */
    public static class DataPart {
        private String fileName;
        private byte[] content;
        private String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
