/*
 * Pins down WebPolicy's rules through sample inputs: which URLs count as the official site, which
 * may open outside the app, how filenames and MIME types are cleaned, which redirects are followed
 * and how share text is built. Each test calls the static methods directly, so no device is
 * needed.
 */
package sg.com.sylavik.sglife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WebPolicyTest {
    @Test
    public void officialIsHttpsOnTheSiteOnly() {
        // An upper-case host and an explicit :443 still pass; plain http, a look-alike suffix
        // host, user info, another port, a raw space and null are each refused.
        assertTrue(WebPolicy.official("https://APP.portal.example:443/merchant?x=1"));
        assertFalse(WebPolicy.official("http://app.portal.example/"));
        assertFalse(WebPolicy.official("https://app.portal.example.evil.example/"));
        assertFalse(WebPolicy.official("https://user@app.portal.example/"));
        assertFalse(WebPolicy.official("https://app.portal.example:8443/"));
        assertFalse(WebPolicy.official("https://app.portal.example/a b"));
        assertFalse(WebPolicy.official(null));
    }

    @Test
    public void externalAcceptsHttpsTelMailtoAndWhatsappSend() {
        assertTrue(WebPolicy.external("https://maps.example/place"));
        assertFalse(WebPolicy.external("https://user@maps.example/"));
        assertFalse(WebPolicy.external("tel:123;ext=9"));
        assertTrue(WebPolicy.external("mailto:help@portal.example"));
        // %0A decodes to a newline that would add a bcc line, so this mailto must be refused.
        assertFalse(WebPolicy.external("mailto:a@b.example?body=x%0Abcc:c@d.example"));
        assertTrue(WebPolicy.external("whatsapp://send?text=hi"));
        // Only WhatsApp's send action passes, and intent: URLs are refused outright.
        assertFalse(WebPolicy.external("whatsapp://call"));
        assertFalse(WebPolicy.external("intent://scan#Intent;end"));
    }

    @Test
    public void filenamesAndTypesAreCleaned() {
        // Either slash becomes an underscore, leading dots are stripped ("..env" gives "env"), and
        // a name of only blanks and dots falls back to the second argument.
        assertEquals("a_b_c.pdf", WebPolicy.filename("a/b\\c.pdf", "x"));
        assertEquals("env", WebPolicy.filename("..env", "x"));
        assertEquals("x", WebPolicy.filename(" .. ", "x"));
        // 130 + 4 = 134 characters are cut to 120 and still end in ".pdf", so the cut comes from
        // the stem.
        String longName = "n".repeat(130) + ".pdf";
        assertEquals(120, WebPolicy.filename(longName, "x").length());
        assertTrue(WebPolicy.filename(longName, "x").endsWith(".pdf"));
        assertEquals("text/html", WebPolicy.mime("Text/HTML; charset=utf-8"));
        assertEquals("application/octet-stream", WebPolicy.mime("not a type"));
        assertEquals("application/octet-stream", WebPolicy.mime(null));
    }

    @Test
    public void redirectsStayOnTheSite() {
        assertEquals("https://app.portal.example/files/a.pdf", WebPolicy.redirect("https://app.portal.example/download/a.pdf", "/files/a.pdf"));
        assertNull(WebPolicy.redirect("https://app.portal.example/download/a.pdf", "https://elsewhere.example/a.pdf"));
        assertNull(WebPolicy.redirect("https://app.portal.example/", null));
    }

    @Test
    public void sharesTakeBarePostPathsAndCarryTheBrand() {
        assertTrue(WebPolicy.shareUrl("https://app.portal.example/ads/abc_1"));
        assertFalse(WebPolicy.shareUrl("https://app.portal.example/ads/abc_1?ref=x"));
        assertFalse(WebPolicy.shareUrl("https://app.portal.example/merchant/abc"));
        // The trimmed title is joined to the brand with " · ", and the URL goes on the last line.
        assertEquals("Noodles · CITYHUB 城市指南\nBest in town\nhttps://app.portal.example/ads/a",
            WebPolicy.shareText(" Noodles ", "Best in town", "https://app.portal.example/ads/a"));
        // A blank description drops its line, and a title that already names CITYHUB gets no
        // second brand.
        assertEquals("CITYHUB picks\nhttps://app.portal.example/ads/a",
            WebPolicy.shareText("CITYHUB picks", " ", "https://app.portal.example/ads/a"));
    }
}
