/*
 * Pairs a placeholder name with its replacement text; Lombok generates the accessors.
 */
package cn.obdevik.document.vo;

import lombok.Data;

@Data
public class GenerateResVO {

    private String variable;

    private String value;
}
