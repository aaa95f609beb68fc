/*
 * Save operation plugin whose only customisation is to supply a FavoriteSaveValidator as its
 * business validator; everything else comes from TmcOperationServicePlugIn.
 */
package kd.tmc.bei.opplugin.online;

import kd.tmc.bei.business.validate.online.FavoriteSaveValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * describe: 收藏保存操作
 **/
public class FavoriteSaveOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new FavoriteSaveValidator();
    }

}
