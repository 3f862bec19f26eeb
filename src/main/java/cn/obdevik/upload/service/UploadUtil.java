package cn.obdevik.upload.service;

import lombok.Getter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
@Getter
public class UploadUtil {

    /**
     * Upload base directory, ending in a separator.
     */
    @Value("${obdevik.upload.path:upload/}")
    private String uploadPath;
}
