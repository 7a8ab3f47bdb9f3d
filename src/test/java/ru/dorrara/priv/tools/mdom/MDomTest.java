/*
 * Exercises MDom on in-memory XML: paths that reuse the last match and create missing elements,
 * and XPath selection in a document with a default xmlns. It also covers removal of named and
 * blank children, an encoding round trip through a file and a stream, indented output, concurrent
 * queries through one MXPath, parse errors and value conversion. Most tests build their tree with
 * xml, which parses text into a new MDom.
 */
package ru.dorrara.priv.tools.mdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Node;

import ru.dorrara.priv.tools.dcont.DCont;
import ru.dorrara.priv.tools.dcont.DContError;

class MDomTest {
    /**
     * The two sibling dependencies elements show that paths take the last match, and the plugin's
     * own empty dependencies is the only one left after both top-level ones are removed.
     */
    private static final String POM = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\">"
            + "<dependencies><dependency>first</dependency></dependencies>"
            + "<dependencies><dependency>last</dependency></dependencies>"
            + "<plugins><plugin><artifactId>p</artifactId><dependencies/></plugin></plugins></project>";

    /**
     * Parsing replaces the default root that the no-argument constructor creates.
     */
    static MDom xml(String text) {
        MDom dom = new MDom();
        dom.loadXml(text);
        return dom;
    }

    @Test
    void pathsWalkChildElementsTakingTheLastAndCreatingTheMissing() {
        MDom dom = xml(POM);

        assertEquals("last", dom.e("dependencies/dependency").asStr());
        // Neither build nor finalName exists yet, so both are created, with build appended after
        // plugins.
        dom.e("build/finalName").setVal("jp");
        dom.a("build/finalName/lang").setVal("ru");
        // Each remove deletes the current last dependencies: first the one holding "last", then
        // the one holding "first". The next path then creates a new empty one after build.
        dom.e("dependencies").remove();
        dom.e("dependencies").remove();
        dom.e("dependencies").appendChild("dependency").setVal("new");

        // The regexes strip the XML declaration and then every tag, leaving only the text.
        assertEquals("new", dom.e("dependencies").getXML().replaceAll("<\\?.*\\?>", "").replaceAll("<[^>]*>", ""));
        assertEquals("<finalName lang=\"ru\">jp</finalName>", dom.e("build").e(0).getXML().replaceAll("<\\?.*\\?>", ""));
        assertEquals(1, dom.select("//plugin/dependencies").size());
        // The root's children are now plugins, build and dependencies, so index 0 is plugins and
        // index 3 is past the end.
        assertEquals("plugins", dom.e(0).getName());
        assertNull(dom.e(3));
    }

    @Test
    void listsMatchByNameInADocumentWithADefaultXmlns() {
        MDom dom = xml(POM);

        assertNotNull(dom.list("//plugin[artifactId='p']/dependencies").first());
        assertNull(dom.list("//plugin[artifactId='none']").first());
        // The union matches two dependencies and one plugins among the root's children; the names
        // match without a prefix even though the root declares a default xmlns.
        assertEquals(3, dom.select("dependencies|plugins").size());
        int children = 0;
        // Iteration yields every child node, text included, so only elements are counted.
        for (DCont child : dom) {
            children += child.getNodeType() == Node.ELEMENT_NODE ? 1 : 0;
        }
        assertEquals(3, children);
    }

    @Test
    void removeChildrenDropsTheNamedAndTheEmptyOnes() {
        MDom dom = xml("<r a=\"1\">\n  <x>1</x>\n  <y>2</y>\n  <z/>\n</r>");
        // Whitespace text nodes and the empty z also go, because their text content is blank,
        // which leaves only y.
        dom.removeChildren("x");
        dom.a("a").remove();

        assertEquals("<r><y>2</y></r>", dom.getXML().replaceAll("<\\?.*\\?>", ""));
    }

    @Test
    void writtenXmlLoadsBackInItsDeclaredEncoding(@TempDir Path tmp) throws Exception {
        // Non-ASCII text, an escaped ampersand, a default namespace and a CDATA section check that
        // writing in windows-1251 and reading back keeps both the characters and the markup.
        MDom dom = xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?><r xmlns=\"urn:x\" a=\"б\"><t>Привет &amp; пока</t></r>");
        dom.e("c").setCData("<данные>");
        Path file = tmp.resolve("out.xml");
        dom.write(file.toFile(), "windows-1251");

        String text = new String(Files.readAllBytes(file), Charset.forName("windows-1251"));
        assertTrue(text.startsWith("<?xml version=\"1.0\" encoding=\"windows-1251\"?>") && text.contains(" xmlns=\"urn:x\""), text);
        MDom back = new MDom();
        // load(String) treats its argument as a file path, and the parser takes the charset from
        // the written declaration.
        back.load(file.toString());
        assertEquals("Привет & пока", back.e("t").getVal());
        assertEquals("<данные>", back.e("c").getVal());
        assertEquals("б", back.a("a").getVal());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        back.write(out);
        MDom again = new MDom();
        // The second round trip goes through a stream in the default encoding, and both trees must
        // print the same.
        again.load(new java.io.ByteArrayInputStream(out.toByteArray()));
        assertEquals(back.getXML(), again.getXML());
    }

    @Test
    void offsetIndentsFourSpacesALevel() {
        MDom dom = xml("<r>\n<a><b>1</b></a>\n<c/></r>");

        // Each level adds four spaces, and the empty c is written with an explicit end tag.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<r>\n    <a>\n        <b>1</b>\n    </a>\n    <c></c>\n</r>",
                dom.getXML("UTF-8", true));
    }

    @Test
    void threadsSelectingThroughOneMXPathEachGetTheirNodes() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        int found = 0;
        // Each query embeds a different number, so no two expressions in a round are equal, and
        // every one matches the single a. The total must therefore be 200 * 4 * 100 = 80000, which
        // holds only if no thread ever gets another thread's nodes.
        for (int round = 0; round < 200; round++) {
            // A new MXPath each round is shared by that round's four tasks.
            MXPath xpath = new MXPath();
            List<Future<Integer>> sizes = new ArrayList<>();
            for (int t = 0; t < 4; t++) {
                int thread = t;
                sizes.add(pool.submit(() -> {
                    Node node = (Node) xml("<r><a/></r>").getNode();
                    int size = 0;
                    for (int i = 0; i < 100; i++) {
                        size += xpath.select(node, "//a[" + (thread * 1000 + i) + " >= 0]").size();
                    }
                    return size;
                }));
            }
            for (Future<Integer> size : sizes) {
                found += size.get();
            }
        }
        pool.shutdown();
        assertEquals(200 * 4 * 100, found);
    }

    @Test
    void aParseErrorKeepsItsCause() {
        // An unclosed root makes the parser fail, and the DContError must carry that failure as
        // its cause.
        DContError error = assertThrows(DContError.class, () -> xml("<r>"));
        assertNotNull(error.getCause());
    }

    @Test
    void valuesConvertOrGiveNull() {
        MDom dom = xml("<r><n> 12 </n><d>2020-01-05</d><x>zz</x></r>");

        // " 12 " is trimmed before parsing.
        assertEquals(12, dom.e("n").asInt());
        assertEquals("2020-01-05", dom.e("d").asSqlDate().toString());
        // "zz" fails both conversions, and the to-variants turn each failure into null.
        assertNull(dom.e("x").toInt());
        assertNull(dom.e("x").toDate());
    }
}
