// Stand-in for the host platform's result of a draw or push: the target bills wait in the conversion cache under page ids.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.botp.ConvertService;

public class ConvertOperationResult extends OperationResult {

    private String sourceEntityNumber;
    private List<String> cachePageIds = new ArrayList<>();
    private List<Object> dataMutexSrcBillIds = new ArrayList<>();
    private List<String> billReports = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    public void setCachePageIds(List<String> cachePageIds) {
        this.cachePageIds = cachePageIds;
    }

    public List<Object> getDataMutexSrcBillIds() {
        return dataMutexSrcBillIds;
    }

    public void setDataMutexSrcBillIds(List<Object> dataMutexSrcBillIds) {
        this.dataMutexSrcBillIds = dataMutexSrcBillIds;
    }

    public List<String> getBillReports() {
        return billReports;
    }

    public void setBillReports(List<String> billReports) {
        this.billReports = billReports;
    }

    /** The target bills the conversion left in its cache, their references loaded by the provider. */
    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, DynamicObjectType type) {
        List<DynamicObject> targets = new ArrayList<>();
        for (String pageId : cachePageIds) {
            targets.addAll(ConvertService.cached(pageId));
        }
        provider.fillReferenceData(targets.toArray(), type);
        return targets;
    }

    /** Drops the target bills from the conversion cache. */
    public void release(IRefrencedataProvider provider, DynamicObjectType type) {
        for (String pageId : cachePageIds) {
            ConvertService.release(pageId);
        }
    }
}
