/*
 * Integration tests that boot the Spring context with the upload base directory set to a JUnit
 * temporary folder. Each test builds .docx templates in memory with Apache POI, saves them under
 * that folder's "document" subfolder and runs them through DocxExecutor. The loadVariable tests
 * check names found in paragraphs, in runs split mid-placeholder and in table cells. The
 * processDocx tests reparse the produced bytes and compare paragraph and cell texts. Each test
 * writes its own file names into the shared folder.
 */
package cn.obdevik.document.doc;

import cn.obdevik.document.vo.DownloadRequestVO;
import cn.obdevik.document.vo.GenerateResVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

@SpringBootTest
class DocxExecutorTest {

    /**
     * Static, so it already exists when the property supplier below is read, and every test in the
     * class shares it.
     */
    @TempDir
    static Path upload;

    @DynamicPropertySource
    static void uploadPath(DynamicPropertyRegistry registry) {
        // Appends a separator because the upload path is expected to end in one.
        registry.add("obdevik.upload.path", () -> upload + File.separator);
    }

    @Resource
    private DocxExecutor docxExecutor;

    @Test
    void loadVariableListsNamesInFirstSeenOrder() throws IOException {
        XWPFDocument template = new XWPFDocument();
        template.createParagraph().createRun().setText("${b} and ${a}, again ${b}");
        XWPFParagraph split = template.createParagraph();
        split.createRun().setText("Split ${sp");
        split.createRun().setText("lit}.");
        template.createTable(1, 1).getRow(0).getCell(0).setText("${cell} ${a}");
        write(template, "load.docx");

        // Expected order: b and a from the first paragraph, with the repeated b dropped; then
        // split, joined across two runs; then cell. The cell's a is already listed.
        assertEquals(Arrays.asList("b", "a", "split", "cell"), new ArrayList<>(docxExecutor.loadVariable("load.docx")));
    }

    @Test
    void cacheClearRereadsReplacedTemplate() throws IOException {
        write(paragraphs("${old}"), "cache.docx");
        docxExecutor.loadVariable("cache.docx");
        // The template file is replaced on disk, yet the next call still expects "old". Results
        // stay cached per path until cacheClear.
        write(paragraphs("${new}"), "cache.docx");

        assertEquals(Arrays.asList("old"), new ArrayList<>(docxExecutor.loadVariable("cache.docx")));
        docxExecutor.cacheClear();
        assertEquals(Arrays.asList("new"), new ArrayList<>(docxExecutor.loadVariable("cache.docx")));
    }

    @Test
    void processDocxFillsEachPlaceholderWhereItStands() throws IOException {
        // ${x} gets no value and ${e} an empty one; both are expected to stay as written. "$5" and
        // "{a}" are not placeholders.
        XWPFDocument template = paragraphs("Name: ${name}, Unknown: ${x}, Empty: ${e}, Date: ${date}.");
        XWPFParagraph split = template.createParagraph();
        split.createRun().setText("Price $5 for ${na");
        split.createRun().setText("me}");
        template.createTable(1, 1).getRow(0).getCell(0).setText("{a} ${x} ${name}");
        write(template, "fill.docx");

        // Arguments after the path are flat name, value pairs.
        XWPFDocument result = process("fill.docx", "name", "Alice", "e", "", "date", "2026-12-17");
        assertEquals(Arrays.asList("Name: Alice, Unknown: ${x}, Empty: ${e}, Date: 2026-12-17.", "Price $5 for Alice"),
                texts(result.getParagraphs()));
        assertEquals("{a} ${x} Alice", result.getTables().get(0).getRow(0).getCell(0).getText());
    }

    @Test
    void processDocxContinuesLinesRightAfterTheirParagraph() throws IOException {
        XWPFDocument template = new XWPFDocument();
        // Each source paragraph has zero spacing after it and is followed by a table, so the test
        // can check where added lines go and what they copy.
        for (String text : Arrays.asList("Remarks: ${r}", "Last: ${r}")) {
            XWPFParagraph paragraph = template.createParagraph();
            paragraph.setSpacingAfter(0);
            paragraph.createRun().setText(text);
            template.createTable(1, 1).getRow(0).getCell(0).setText("cell ${r}");
        }
        template.createParagraph().createRun().setText("End: ${r}");
        write(template, "lines.docx");

        // A later line is value text, not a placeholder.
        XWPFDocument result = process("lines.docx", "r", "one\n${n}\nthree", "n", "N");
        // A value with two line breaks turns each placeholder's paragraph into three. The first
        // line is filled in place, and the others become new paragraphs placed before the
        // following table.
        assertEquals(Arrays.asList("Remarks: one", "${n}", "three", "table", "Last: one", "${n}", "three", "table",
                "End: one", "${n}", "three"),
                texts(result.getBodyElements()));
        assertEquals(Arrays.asList("cell one", "${n}", "three"),
                texts(result.getTables().get(0).getRow(0).getCell(0).getParagraphs()));
        // Index 2 is the "three" line added after "Remarks: one". Its spacing is expected to be
        // copied, while style, color and font stay unset.
        XWPFParagraph continued = result.getParagraphs().get(2);
        assertEquals(0, continued.getSpacingAfter());
        assertNull(continued.getStyle());
        assertNull(continued.getRuns().get(0).getColor());
        assertNull(continued.getRuns().get(0).getFontFamily());
    }

    @Test
    void refusesPathsOutsideTheTemplateDirectoryAndMissingTemplates() {
        // A path climbing out of the template directory must be refused by both methods; a missing
        // file may fail with any RuntimeException.
        assertThrows(IllegalArgumentException.class, () -> docxExecutor.loadVariable("../x.docx"));
        assertThrows(IllegalArgumentException.class, () -> process("../x.docx"));
        assertThrows(RuntimeException.class, () -> docxExecutor.loadVariable("missing.docx"));
    }

    private XWPFDocument paragraphs(String... texts) {
        XWPFDocument document = new XWPFDocument();
        for (String text : texts) {
            document.createParagraph().createRun().setText(text);
        }
        return document;
    }

    private void write(XWPFDocument document, String name) throws IOException {
        // Templates are placed under "document" in the upload directory, which is where relative
        // template paths are expected to point.
        Path path = upload.resolve("document").resolve(name);
        Files.createDirectories(path.getParent());
        try (FileOutputStream outputStream = new FileOutputStream(path.toFile())) {
            document.write(outputStream);
        }
    }

    private XWPFDocument process(String path, String... pairs) throws IOException {
        DownloadRequestVO vo = new DownloadRequestVO();
        vo.setPath(path);
        List<GenerateResVO> variables = new ArrayList<>();
        // Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            GenerateResVO item = new GenerateResVO();
            item.setVariable(pairs[i]);
            item.setValue(pairs[i + 1]);
            variables.add(item);
        }
        vo.setVariables(variables);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        docxExecutor.processDocx(outputStream, vo);
        // Reparses the output so the assertions see exactly what was written.
        return new XWPFDocument(new ByteArrayInputStream(outputStream.toByteArray()));
    }

    /**
     * Tables become the marker "table" so body order can be compared. Any other non-paragraph
     * element would fail the cast.
     */
    private List<String> texts(List<? extends IBodyElement> elements) {
        return elements.stream()
                .map(element -> element instanceof XWPFTable ? "table" : ((XWPFParagraph) element).getText())
                .collect(Collectors.toList());
    }
}
