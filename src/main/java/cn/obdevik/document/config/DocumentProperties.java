/*
 * Holds settings bound from the obdevik.document prefix; each is a string whose default applies
 * when the property is unset.
 */
package cn.obdevik.document.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(prefix = "obdevik.document")
@Data
public class DocumentProperties {

    private String document = "document";

    private String visio = "visio";
}
