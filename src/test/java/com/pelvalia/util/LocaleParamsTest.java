/*
 * Checks LocaleParams once LayarSDK has been initialized with the test application. A JSON array
 * of parameter names resolves to a map of the names it knows. The same names are then appended to
 * a URL's query or set as a form body.
 */
package com.pelvalia.util;

import static org.junit.Assert.*;

import com.pelvalia.sdk.LayarSDK;

import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocaleParams: the parameter names an action or layer asks for, resolved and sent. */
@RunWith(RobolectricTestRunner.class)
public class LocaleParamsTest {

    @Test
    public void namesResolveIntoQueriesAndForms() throws Exception {
        LayarSDK.initialize(RuntimeEnvironment.getApplication(), "key", "secret");
        LocaleParams params = LocaleParams.getInstance();
        Map<String, String> map = params.resolveParams("[\"lang\",\"countryCode\",\"version\",\"nonsense\"]");
        assertEquals("EN", map.get("lang"));
        assertEquals(params.countryCode, map.get("countryCode"));
        assertEquals("8.3", map.get("version"));
        // Three entries, not four: the unknown name is dropped, and text that is not JSON gives an
        // empty map rather than an exception.
        assertEquals(3, map.size());
        assertTrue(params.resolveParams("not json").isEmpty());

        // The name is joined with & when the URL already has a query and with ? when it has none;
        // a null list leaves the URL unchanged.
        assertEquals("http://h/p?a=1&lang=EN", params.appendJsonParams("http://h/p?a=1", "[\"lang\"]"));
        assertEquals("http://h/p?lang=EN", params.appendJsonParams("http://h/p", "[\"lang\"]"));
        assertEquals("http://h/p", params.appendJsonParams("http://h/p", null));

        HttpPost post = params.setFormParams(new HttpPost("http://h/vote"), "[\"lang\"]");
        assertEquals("lang=EN", EntityUtils.toString(post.getEntity()));
        // A form whose names all fail to resolve gets no entity at all, not an empty one.
        assertNull(params.setFormParams(new HttpPost("http://h/vote"), "[\"nonsense\"]").getEntity());
    }
}
