package cn.obdevik.document.vo;

import java.util.List;

import lombok.Data;

@Data
public class DownloadRequestVO {

    /**
     * The template, relative to the template directory.
     */
    private String path;

    private List<GenerateResVO> variables;
}
