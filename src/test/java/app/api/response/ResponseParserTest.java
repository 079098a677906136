package app.api.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    /**
     * The parser itself is the SAX handler. It is returned so the test can read what it collected.
     */
    private static <P extends BaseResponseParser<?>> P parseXml(P parser, String xml) throws Exception {
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), parser);
        return parser;
    }

    @Test
    public void xmlReplyFillsTheResponseAndItsStatus() throws Exception {
        // A "success" status makes the reply successful, and the <response> text becomes the
        // response's note.
        WebViewTokenParser parser = parseXml(new WebViewTokenParser(),
                "<Vxclient23 generator=\"zend\" version=\"1.0\"><getWebViewToken>"
                        + "<response>tok-42</response><status>success</status></getWebViewToken></Vxclient23>");

        assertTrue(parser.isSuccessful());
        assertEquals("tok-42", parser.getResponse().getNote());
    }

    @Test
    public void failedXmlReplyCarriesCodeAndMessage() throws Exception {
        // A failed reply puts <code> into the request id and <message> into the parser's value.
        WebViewTokenParser parser = parseXml(new WebViewTokenParser(),
                "<Vxclient23><getWebViewToken><status>failed</status><code>-32021</code>"
                        + "<message>Invalid user</message></getWebViewToken></Vxclient23>");

        assertFalse(parser.isSuccessful());
        assertEquals(-32021, parser.getResponse().getRequestIdAsInt());
        assertEquals("Invalid user", parser.getValue());
    }

    @Test
    public void jsonReplyReportsSuccessOrTheErrorCode() throws Exception {
        // For JSON, success comes from result.success and the error code from
        // result.errors.errorCode.
        GenericJsonResponseParser ok = new GenericJsonResponseParser();
        ok.handleJson(new JSONObject("{\"result\":{\"success\":true}}"));
        assertTrue(ok.isSuccessful());

        GenericJsonResponseParser failed = new GenericJsonResponseParser();
        failed.handleJson(new JSONObject("{\"result\":{\"success\":false,\"errors\":{\"errorCode\":-32044}}}"));
        assertFalse(failed.isSuccessful());
        assertEquals(-32044, failed.getResponse().getErrorCode());
    }

    @Test
    public void listEntriesThatLackAnElementAreKeptWithoutTheEarlierEntrysValue() throws Exception {
        // An empty <duration> element must not drop the call entry.
        GetCallHistoryResponseParser history = parseXml(new GetCallHistoryResponseParser(), "<Vxclient23><getCallHistory>"
                + "<key_0><uid>c1</uid><from>+13105550150</from><missed>1</missed><duration></duration></key_0>"
                + "<status>success</status></getCallHistory></Vxclient23>");
        assertEquals(1, history.getResponse().getSimpleCalls().size());

        // key_1 has no <did>. It must read as null and must not carry over key_0's number.
        CompanyAccountParser accounts = parseXml(new CompanyAccountParser(), "<Vxclient23><getCompanyAccounts>"
                + "<key_0><companyAccountId>7</companyAccountId><did>+13105550100</did></key_0>"
                + "<key_1><companyAccountId>8</companyAccountId></key_1>"
                + "<status>success</status></getCompanyAccounts></Vxclient23>");
        assertEquals("8", accounts.getResponse().getPlans().get(1).getCompanyAccountId());
        assertNull(accounts.getResponse().getPlans().get(1).getDid());
    }
}
