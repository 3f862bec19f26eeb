/*
 * Fills ${name} placeholders in .docx templates stored under the upload folder, and lists the
 * placeholder names a template holds. loadVariable scans body and table-cell paragraphs with one
 * regex and caches the names per path until cacheClear. processDocx builds a name-to-value map,
 * rewrites each match in body paragraphs and then in table cells, and writes the result to the
 * caller's stream. A placeholder may be split across runs, so the affected runs are found from
 * character offsets and edited in place. The first line of a multi-line value replaces the
 * placeholder, and each further line becomes a new paragraph with copied formatting.
 */
package cn.obdevik.document.doc;

import cn.obdevik.common.util.CollectionUtil;
import cn.obdevik.common.util.StringUtils;
import cn.obdevik.document.config.DocumentProperties;
import cn.obdevik.document.vo.DownloadRequestVO;
import cn.obdevik.document.vo.GenerateResVO;
import cn.obdevik.upload.service.UploadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTInd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Docx执行器
 *
 */
@Component
public class DocxExecutor {
    private static final Logger log = LoggerFactory.getLogger(DocxExecutor.class);
    @Resource
    private UploadUtil uploadUtil;
    @Resource
    private DocumentProperties documentProperties;

    /**
     * The lazy group stops at the first '}', so "${a}${b}" yields the names a and b; group(1) is
     * the name without delimiters, group(0) the whole placeholder.
     */
    private final Pattern pattern = Pattern.compile("\\$\\{(.*?)\\}");

    /**
     * Names per template path, filled by loadVariable; a file changed after its first scan keeps
     * its old names until cacheClear empties the map.
     */
    private final Map<String, Set<String>> variableMap = new ConcurrentHashMap<>();

    public void cacheClear() {
        variableMap.clear();
    }

    /**
     * Returns the cached set when the path was scanned before; otherwise reads the file, collects
     * names in first-seen order, and caches the set under the same path string.
     */
    public Set<String> loadVariable(String inputFilePath) {
        if (variableMap.containsKey(inputFilePath)) {
            return variableMap.get(inputFilePath);
        } else {
            // 收集文档中出现的变量
            Set<String> variables = new LinkedHashSet<>();
            // 读取输入文件路径
            try (FileInputStream fis = new FileInputStream(getDocumentPath(inputFilePath));
                 XWPFDocument document = new XWPFDocument(fis)) {

                // 遍历段落
                for (XWPFParagraph paragraph : document.getParagraphs()) {
                    loadText(paragraph, variables);
                }
                // 遍历表格单元格中的段落
                for (XWPFTable table : document.getTables()) {
                    for (XWPFTableRow row : table.getRows()) {
                        for (XWPFTableCell cell : row.getTableCells()) {
                            for (XWPFParagraph paragraph : cell.getParagraphs()) {
                                loadText(paragraph, variables);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Any read or parse failure ends the call here, so nothing is cached for that
                // path.
                throw new RuntimeException("文件读取错误");
            }
            variableMap.put(inputFilePath, variables);
            return variables;
        }
    }

    // 生成文档
    public void processDocx(ByteArrayOutputStream outputStream, DownloadRequestVO vo) {
        // 读取输入文件路径
        try (FileInputStream fis = new FileInputStream(getDocumentPath(vo.getPath()));
             XWPFDocument document = new XWPFDocument(fis)) {

            // 遍历段落
            final Map<String, String> replacements = buildReplacements(vo.getVariables());
            List<XWPFParagraph> paragraphList = document.getParagraphs();

            // This is an index loop because continuedWritingLine inserts paragraphs into the
            // document while this runs, and an iterator over a changing list would fail. The
            // paragraphs inserted right after this one hold value text and are skipped.
            for (int i = 0; i < paragraphList.size(); i++) {
                XWPFParagraph paragraph = paragraphList.get(i);
                int size = paragraphList.size();
                processText(document, paragraph, replacements);
                i += paragraphList.size() - size;
            }

            // 遍历表格单元格中的段落
            for (XWPFTable table : document.getTables()) {
                for (XWPFTableRow row : table.getRows()) {
                    for (XWPFTableCell cell : row.getTableCells()) {
                        final List<XWPFParagraph> paragraphs = cell.getParagraphs();
                        if (CollectionUtil.isNotEmpty(paragraphs)) {
                            // Same skip as the body loop, over paragraphs that
                            // continuedWritingLineToCell inserts into this cell.
                            for(int i = 0; i < paragraphs.size(); i++) {
                                int size = paragraphs.size();
                                processTextToTable(cell, paragraphs.get(i), replacements);
                                i += paragraphs.size() - size;
                            }
                        }
                    }
                }
            }

            // 保存修改后的文档到内存流
            document.write(outputStream);
        } catch (IOException e) {
            // Logged and thrown, so a caller never takes a partial or empty stream for a document.
            log.error("文件读取错误", e);
            throw new RuntimeException("文件读取错误", e);
        }
    }

    // 替换段落或单元格中的指定字符串
    private void processText(XWPFDocument document, XWPFParagraph paragraph, Map<String, String> replacements) {
        String text = paragraph.getText();
        Matcher matcher = pattern.matcher(text);
        // Matches come from the text read before any edit; shift is how far the edits so far
        // moved the text after them, so each edit lands on its own match.
        int shift = 0;
        while (matcher.find()) {
            String variable = matcher.group(1);
            // A name missing from the map is replaced by its own placeholder text, so the
            // paragraph is unchanged and the shift grows by 0.
            String replacement = replacements.getOrDefault(variable, matcher.group(0));
            // 替换段落内容
            shift += replaceParagraphText(document, paragraph, getLines(replacement), matcher.start() + shift, matcher.end() - 1 + shift);
        }
    }

    // 替换段落或单元格中的指定字符串
    private void processTextToTable(XWPFTableCell tableCell, XWPFParagraph paragraph, Map<String, String> replacements) {
        String text = paragraph.getText();
        Matcher matcher = pattern.matcher(text);
        int shift = 0;
        while (matcher.find()) {
            String variable = matcher.group(1);
            String replacement = replacements.getOrDefault(variable, matcher.group(0));
            // 替换段落内容
            shift += replaceCellParagraphText(tableCell, paragraph, getLines(replacement), matcher.start() + shift, matcher.end() - 1 + shift);
        }

    }

    /**
     * Replaces beginPos through endPos of the paragraph's text, both included, and returns how
     * much longer the text became.
     */
    private int replaceParagraphText(XWPFDocument document, XWPFParagraph paragraph, String[] lines, int beginPos, int endPos) {
        // Null comes from an empty value, and an empty array from a value such as "\n"; both leave
        // the placeholder as it is and return 0, so the caller's shift stays correct.
        if (lines == null || lines.length == 0) {
            return 0;
        }
        List<XWPFRun> runs = paragraph.getRuns();

        // 标记要替换的 run 范围
        int beginRun = -1, endRun = -1, beginIndex = -1, endIndex = -1;

        // 寻找起始和结束的 run
        for (int i = 0, runStart = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            String text = run.text();
            // The range runs from the run holding the match's '$' to the run holding its '}',
            // because one placeholder may span several runs.
            if (beginRun == -1 && beginPos < runStart + text.length()) {
                beginRun = i;
                beginIndex = beginPos - runStart;
            }
            if (endRun == -1 && endPos < runStart + text.length()) {
                endRun = i;
                endIndex = endPos - runStart;
            }
            runStart += text.length();
            // Stops once both ends are known; later runs are not needed.
            if (beginRun != -1 && endRun != -1) {
                break;
            }
        }

        // 如果找到了要替换的范围
        if (beginRun != -1 && endRun != -1) {

            // 替换文本
            if (beginRun == endRun) {
                // Only the first line goes inline; the other lines are handled by
                // continuedWritingLine.
                replaceTextInSameRun(runs.get(beginRun), beginIndex, endIndex, lines[0]);
            } else {
                replaceTextInMultipleRuns(runs, beginRun, endRun, beginIndex, endIndex, lines[0]);
            }

            // 继续写后面的内容
            continuedWritingLine(lines, document, paragraph);
            // For the example above, replacing the 7-character "${name}" with "Bob" returns 3 - 7
            // = -4, which moves later matches four places left.
            return lines[0].length() - (endPos - beginPos + 1);
        }
        return 0;
    }

    // 在同一 run 中替换文本
    private void replaceTextInSameRun(XWPFRun run, int beginIndex, int endIndex, String replacement) {
        String text = run.text();
        text = StringUtils.replaceSubstring(text, beginIndex, endIndex, replacement);
        run.setText(text, 0);
    }

    // 在多个 run 中替换文本
    private void replaceTextInMultipleRuns(List<XWPFRun> runs, int beginRun, int endRun, int beginIndex, int endIndex, String replacement) {
        XWPFRun startRun = runs.get(beginRun);
        XWPFRun endRunObj = runs.get(endRun);

        // 处理首尾 run
        setBeginAndEndRun(startRun, endRunObj, beginIndex, endIndex);

        // 清除中间的 run
        for (int i = endRun - 1; i > beginRun; i--) {
            runs.get(i).setText("", 0);
        }
        // 在起始 run 中添加替换文本
        startRun.setText(startRun.text() + replacement, 0);

    }

    /**
     * Expects lines[0] to be written already by the caller; each later line gets a paragraph of
     * its own.
     */
    private void continuedWritingLine(String[] lines, XWPFDocument document, XWPFParagraph paragraph) {
        // 处理剩余的行
        for (int i = 1; i < lines.length; i++) {
            XWPFParagraph newParagraph;
            // Inserted right after the paragraph, before whatever body element follows it, or
            // appended when nothing does. The paragraph is then moved to the new one, so each
            // line lands after the one before it.
            XmlCursor cursor = paragraph.getCTP().newCursor();
            if (cursor.toNextSibling()) {
                newParagraph = document.insertNewParagraph(cursor);
            } else {
                newParagraph = document.createParagraph();
            }
            cursor.dispose();
            // The run is created before copyFormatting because the font copy there needs at least
            // one run in the new paragraph.
            XWPFRun newRun = newParagraph.createRun();
            newRun.setText(lines[i]);

            // 复制段落的格式
            copyFormatting(newParagraph, paragraph);
            paragraph = newParagraph; // 更新引用以处理下一行
        }
    }

    /**
     * A one-character begin or end run can only be the placeholder's own '$' or '}', so it is
     * emptied. Otherwise the begin run is cut before beginIndex, and the end run keeps what
     * follows endIndex.
     */
    private void setBeginAndEndRun(XWPFRun beginRun, XWPFRun endRun, int beginIndex, int endIndex) {
        String beginText = beginRun.text();
        if (beginRun.text().length() == 1) {
            beginRun.setText("", 0);
        } else {
            beginText = beginText.substring(0, beginIndex);
            beginRun.setText(beginText, 0);
        }
        String endText = endRun.text();
        if (endRun.text().length() == 1) {
            endRun.setText("", 0);
        } else {
            endText = endText.substring(endIndex + 1);
            endRun.setText(endText, 0);
        }
    }

    /**
     * Finds and replaces the range exactly like replaceParagraphText, but writes the extra lines
     * into the cell's own paragraph list.
     */
    private int replaceCellParagraphText(XWPFTableCell cell, XWPFParagraph paragraph, String[] lines, int beginPos, int endPos) {
        if (lines == null || lines.length == 0) {
            return 0;
        }
        List<XWPFRun> runs = paragraph.getRuns();

        // 标记要替换的 run 范围
        int beginRun = -1, endRun = -1, beginIndex = -1, endIndex = -1;

        // 寻找起始和结束的 run
        for (int i = 0, runStart = 0; i < runs.size(); i++) {
            XWPFRun run = runs.get(i);
            String text = run.text();
            if (beginRun == -1 && beginPos < runStart + text.length()) {
                beginRun = i;
                beginIndex = beginPos - runStart;
            }
            if (endRun == -1 && endPos < runStart + text.length()) {
                endRun = i;
                endIndex = endPos - runStart;
            }
            runStart += text.length();
            if (beginRun != -1 && endRun != -1) {
                break;
            }
        }

        // 如果找到了要替换的范围
        if (beginRun != -1 && endRun != -1) {

            // 替换文本
            if (beginRun == endRun) {
                replaceTextInSameRun(runs.get(beginRun), beginIndex, endIndex, lines[0]);
            } else {
                replaceTextInMultipleRuns(runs, beginRun, endRun, beginIndex, endIndex, lines[0]);
            }

            // 继续写后面的内容
            continuedWritingLineToCell(cell, paragraph, lines);
            return lines[0].length() - (endPos - beginPos + 1);
        }
        return 0;
    }

    private void continuedWritingLineToCell(XWPFTableCell cell, XWPFParagraph paragraph, String[] lines) {
        // 处理剩余的行
        for (int i = 1; i < lines.length; i++) {
            XWPFParagraph newParagraph;
            // The index is looked up on each pass because paragraph moves to the newly inserted
            // one, so every line lands below the previous line.
            int paragraphIndex = cell.getParagraphs().indexOf(paragraph);
            if (cell.getParagraphs().size() - 1 == paragraphIndex) {
                newParagraph = cell.addParagraph();
            } else {
                // Inserting at the next paragraph's cursor places the new paragraph just before
                // it, which means directly after the current one.
                newParagraph = cell.insertNewParagraph(cell.getParagraphs().get(paragraphIndex + 1).getCTP().newCursor());
            }
            XWPFRun newRun = newParagraph.createRun();
            newRun.setText(lines[i]);

            // 复制段落的格式
            copyFormatting(newParagraph, paragraph);
            paragraph = newParagraph; // 更新引用以处理下一行
        }
    }

    /**
     * Copies the style id, then only the indentation and spacing fields that are explicitly set,
     * then size, family and colour from the first run. Properties other than these are not copied.
     */
    private void copyFormatting(XWPFParagraph newParagraph, XWPFParagraph oldParagraph) {
        if (oldParagraph.getStyle() != null) {
            newParagraph.setStyle(oldParagraph.getStyle());
        }
        CTPPr oldPPr = oldParagraph.getCTP().getPPr();
        if (oldPPr == null) {
            return;
        }
        CTPPr newPPr = newParagraph.getCTP().getPPr();
        if (newPPr == null) {
            // The new paragraph may have no pPr yet, so one is added before ind or spacing are set
            // on it.
            newPPr = newParagraph.getCTP().addNewPPr();
        }
        if (oldPPr.isSetInd()) {
            CTInd oldInd = oldPPr.getInd();
            CTInd newInd = newPPr.isSetInd() ? newPPr.getInd() : newPPr.addNewInd();

            if (oldInd.isSetFirstLineChars()) {
                newInd.setFirstLineChars(oldInd.getFirstLineChars());
            }
            if (oldInd.isSetFirstLine()) {
                newInd.setFirstLine(oldInd.getFirstLine());
            }
            if (oldInd.isSetLeftChars()) {
                newInd.setLeftChars(oldInd.getLeftChars());
            }
            if (oldInd.isSetLeft()) {
                newInd.setLeft(oldInd.getLeft());
            }
            if (oldInd.isSetRightChars()) {
                newInd.setRightChars(oldInd.getRightChars());
            }
            if (oldInd.isSetRight()) {
                newInd.setRight(oldInd.getRight());
            }
            if (oldInd.isSetHangingChars()) {
                newInd.setHangingChars(oldInd.getHangingChars());
            }
            if (oldInd.isSetHanging()) {
                newInd.setHanging(oldInd.getHanging());
            }
        }

        if (oldPPr.isSetSpacing()) {
            CTSpacing oldSpacing = oldPPr.getSpacing();
            CTSpacing newSpacing = newPPr.isSetSpacing() ? newPPr.getSpacing() : newPPr.addNewSpacing();

            if (oldSpacing.isSetLine()) {
                newSpacing.setLine(oldSpacing.getLine());
                // The line rule is copied together with the line value, because the value alone
                // does not say whether it is exact, at-least or auto spacing.
                newSpacing.setLineRule(oldSpacing.getLineRule());
            }
            if (oldSpacing.isSetBefore()) {
                newSpacing.setBefore(oldSpacing.getBefore());
            }
            if (oldSpacing.isSetAfter()) {
                newSpacing.setAfter(oldSpacing.getAfter());
            }
        }



        // 复制字体及其大小

        if (!oldParagraph.getRuns().isEmpty() && !newParagraph.getRuns().isEmpty()) {
            XWPFRun oldRun = oldParagraph.getRuns().get(0);
            XWPFRun newRun = newParagraph.getRuns().get(0);
            int fontSize = oldRun.getFontSize();
            // -1 means the run sets no size of its own. The fallback reads only the paragraph's
            // named style, and integer division rounds down, so sz 21 gives 10 pt.
            if (fontSize == -1 && oldParagraph.getStyle() != null) {
                // 获取样式对象
                XWPFStyle style = oldParagraph.getDocument().getStyles().getStyle(oldParagraph.getStyle());
                // 检查样式是否设置了字体大小
                if (style != null && style.getCTStyle().isSetRPr()) {
                    CTHpsMeasure sz = style.getCTStyle().getRPr().getSz();
                    if (sz != null) {
                        // Word中的字体大小单位是半点（half-points），所以需要除以2来得到实际的磅值
                        fontSize = sz.getVal().intValue() / 2;
                    }
                }
            }
            // When no size is found, the new run keeps whatever size it inherits.
            if (fontSize != -1) {
                newRun.setFontSize(fontSize);
            }
            if (oldRun.getFontFamily() != null) {
                newRun.setFontFamily(oldRun.getFontFamily());
            }
            if (oldRun.getColor() != null) {
                newRun.setColor(oldRun.getColor());
            }
        }
    }


    // 读取文档中的占位内容
    private void loadText(XWPFParagraph paragraph, Set<String> variables) {
        String text = paragraph.getText();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String variable = matcher.group(1);
            variables.add(variable);
        }
    }

    /**
     * Joins the upload path, the configured document folder and filePath, then compares the
     * normalized absolute forms. A path such as "../x.docx" falls outside the base and is
     * rejected, while the joined, unnormalized string is returned for valid paths.
     */
    private String getDocumentPath(String filePath) {
        String basePath = uploadUtil.getUploadPath() + documentProperties.getDocument();
        String documentPath = basePath + File.separator + filePath;
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path target = Paths.get(documentPath).toAbsolutePath().normalize();
        if (!target.startsWith(base)) {
            throw new IllegalArgumentException("非法文件路径");
        }
        return documentPath;
    }

    /**
     * A later item with the same variable overwrites an earlier one. The list must not be null,
     * since forEach is called on it directly.
     */
    private Map<String, String> buildReplacements(List<GenerateResVO> variables) {
        final Map<String, String> replacements = new HashMap<>();
        variables.forEach(item -> {
            replacements.put(item.getVariable(), item.getValue());
        });
        return replacements;
    }

    /**
     * Doubled newlines collapse first, so "a\n\nb" gives ["a","b"]. Three newlines become two and
     * leave one empty line. split drops trailing empty strings, so "a\n" gives ["a"] and "\n"
     * gives an empty array.
     */
    private String[] getLines(String replacement) {
        if (StringUtils.isEmpty(replacement)) {
            return null;
        }
        replacement = replacement.replace("\n\n", "\n");
        return replacement.split("\n");
    }
}
