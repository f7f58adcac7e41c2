/*
 * Reads an InputStream to the end into one String and then closes the stream. Read and close
 * failures are rethrown as IOExceptions with fixed messages.
 */
package util;

import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class StreamUtils {

    public static String readToString(InputStream stream) throws IOException {
        // No charset is given, so the platform default decodes the bytes.
        InputStreamReader isr = new InputStreamReader(stream);
        BufferedReader reader = new BufferedReader(isr);
        StringBuilder responseText = new StringBuilder();

        try {
            String line;
            // readLine drops line endings and nothing is put back, so "a\nb" comes out as "ab".
            while ((line = reader.readLine()) != null) {
                responseText.append(line);
            }
        } catch (IOException e) {
            // The IOException constructor that takes a cause exists only from API 9 onward, so
            // older releases get the message alone.
            if(DeviceInfo.getSdkVersion()>=Build.VERSION_CODES.GINGERBREAD) {
                throw new IOException("Failed to convert InputStream to String.", e);
            } else {
                throw new IOException("Failed to convert InputStream to String.");
            }
        } finally {
            // Closes the stream whether the read succeeds or fails. An exception thrown here
            // replaces any read exception already on its way out.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    if(DeviceInfo.getSdkVersion()>=Build.VERSION_CODES.GINGERBREAD) {
                        throw new IOException("Failed to close InputStream.", e);
                    } else {
                        throw new IOException("Failed to close InputStream.");
                    }
                }
            }
        }

        return responseText.toString();
    }
}
