/*
 * Collects one match result in two lists that are created empty with the object and returned by
 * reference, so callers fill them through the getters; there are no setters.
 */
package kd.occ.ocpos.common.entity.request;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 促销匹配结果：匹配上的促销（promotionid、promoteruleid、promotionnum、promotionname、promotiontype、goodsseq）
 * 及不再匹配任何商品行的促销 id
 */
public class CxResultEntity {

    private final List<JSONObject> resMultiPromotion = new ArrayList<>();
    private final List<Long> unMatchPlan = new ArrayList<>();

    public List<JSONObject> getResMultiPromotion() {
        return resMultiPromotion;
    }

    public List<Long> getUnMatchPlan() {
        return unMatchPlan;
    }
}
