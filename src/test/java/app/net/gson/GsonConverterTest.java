/*
 * Checks the Gson converter factory through Retrofit's own converter lookup. A request body is
 * encoded as UTF-8 JSON from an object's fields, and a JSON response is decoded into a generic
 * map. A response whose body has more content after the first JSON value is rejected with an
 * IOException.
 */
package app.net.gson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Map;

import com.google.gson.reflect.TypeToken;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.Buffer;
import org.junit.Test;
import retrofit2.Converter;
import retrofit2.Retrofit;

public class GsonConverterTest {

    /**
     * Package-private fields with no accessors; the expected JSON below lists them in declaration
     * order.
     */
    static class Track {
        String book;
        int chapter;
    }

    /**
     * Retrofit's builder needs a base URL, but these tests only look up converters and never send
     * a request.
     */
    private final Retrofit retrofit = new Retrofit.Builder().baseUrl("http://localhost/")
            .addConverterFactory(GsonConverterFactory.createDefault()).build();
    /**
     * An empty annotation array serves for both the parameter and the method annotations that the
     * lookups require.
     */
    private final Annotation[] none = new Annotation[0];

    private ResponseBody json(String text) {
        return ResponseBody.create(MediaType.get("application/json"), text);
    }

    @Test
    public void convertsRequestAndResponseBodies() throws Exception {
        Track track = new Track();
        track.book = "JHN";
        track.chapter = 3;
        Converter<Track, RequestBody> request = retrofit.requestBodyConverter(Track.class, none, none);
        RequestBody body = request.convert(track);
        Buffer sent = new Buffer();
        body.writeTo(sent);
        // The media type carries an explicit charset, which the assertion compares in full.
        assertEquals("application/json; charset=UTF-8", body.contentType().toString());
        assertEquals("{\"book\":\"JHN\",\"chapter\":3}", sent.readUtf8());

        Converter<ResponseBody, Map<String, Integer>> response = retrofit.responseBodyConverter(
                new TypeToken<Map<String, Integer>>() { }.getType(), none);
        assertEquals(Integer.valueOf(16), response.convert(json("{\"verse\": 16}")).get("verse"));
    }

    @Test
    public void contentAfterTheValueIsRejected() throws Exception {
        Converter<ResponseBody, Track> response = retrofit.responseBodyConverter(Track.class, none);
        try {
            // One complete object followed by "{}" must fail, not decode the first object and
            // ignore the rest.
            response.convert(json("{\"book\":\"JHN\"}{}"));
            fail();
        } catch (IOException expected) {
            // the reader stops at the second value
        }
    }
}
