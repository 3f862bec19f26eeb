/*
 * Starts a Spring Boot context and prints the placeholder names DocxExecutor finds in the template
 * named by the first plain argument. It then fills that template with the remaining name=value
 * pairs and writes the result to the file named by the second argument. The context closes when
 * the try block ends.
 */
package cn.obdevik;

import cn.obdevik.document.doc.DocxExecutor;
import cn.obdevik.document.vo.DownloadRequestVO;
import cn.obdevik.document.vo.GenerateResVO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example start: prints a template's placeholders and writes it filled.
 * Arguments: template (relative to the template directory), output file, then name=value pairs.
 * Options such as --obdevik.upload.path=... are settings.
 */
@SpringBootApplication
public class DocumentExample {

    public static void main(String[] args) throws IOException {
        try (ConfigurableApplicationContext context = SpringApplication.run(DocumentExample.class, args)) {
            // Option arguments are left out, so index 0 is the template and index 1 the output
            // file; with fewer than two plain arguments, get or subList throws.
            List<String> arguments = context.getBean(ApplicationArguments.class).getNonOptionArgs();
            DocxExecutor docxExecutor = context.getBean(DocxExecutor.class);
            System.out.println("Placeholders: " + docxExecutor.loadVariable(arguments.get(0)));

            DownloadRequestVO vo = new DownloadRequestVO();
            vo.setPath(arguments.get(0));
            List<GenerateResVO> variables = new ArrayList<>();
            // Each pair is split at its first '=': "a=b=c" gives name "a" and value "b=c". A pair
            // with no '=' makes substring throw.
            for (String pair : arguments.subList(2, arguments.size())) {
                GenerateResVO item = new GenerateResVO();
                item.setVariable(pair.substring(0, pair.indexOf('=')));
                item.setValue(pair.substring(pair.indexOf('=') + 1));
                variables.add(item);
            }
            vo.setVariables(variables);
            // The output is built in memory, so the file is written only after processDocx
            // returns.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            docxExecutor.processDocx(outputStream, vo);
            Files.write(Paths.get(arguments.get(1)), outputStream.toByteArray());
            System.out.println("Wrote " + arguments.get(1));
        }
    }
}
