/*
 * Accepts an electronic-receipt import row only when a file was uploaded and its name ends in one
 * of the supported extensions.
 */
package kd.tmc.bei.business.validate.elec;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.io.FilenameUtils;

/**
 * 电子回单文件引入校验：须上传文件，且是能识别的类型
 */
public class ElecReceiptImportValidator extends AbstractTmcBizOppValidator {

    /**
     * Keep this list in step with the message text, which names the same five types.
     */
    private static final List<String> FILE_TYPES = Arrays.asList("pdf", "ofd", "jpg", "jpeg", "png");

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject file = dataEntity.getDataEntity();
            String fileName = file.getString("filename");
            if (EmptyUtil.isEmpty(file.getString("fileurl"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请上传电子回单文件。",
                        "ElecReceiptImportValidator_0", "tmc-bei-business"));
            } else if (!FILE_TYPES.contains(FilenameUtils.getExtension(fileName).toLowerCase())) {
                // Reached when the extension (the text after the last dot, lowercased) is not
                // listed. For example, "scan.PDF" gives "pdf" and passes, "a.tar.gz" gives "gz"
                // and fails, and a name without a dot gives "" and fails.
                addErrorMessage(dataEntity, ResManager.loadKDString("文件%s的类型不能引入，只支持pdf、ofd、jpg、jpeg、png文件。",
                        "ElecReceiptImportValidator_1", "tmc-bei-business", fileName));
            }
        }
    }
}
