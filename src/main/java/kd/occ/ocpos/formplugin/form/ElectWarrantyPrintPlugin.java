/*
 * Rebuilds the print data for the electronic warranty data source, and leaves every other source's
 * entities unchanged. rebuildHeadEntity reloads the first entity from the database and makes an
 * extended copy of its type with two added string fields. rebuildCustomerEntity copies the entity
 * into that type and overwrites the print fields from the reloaded bill. getCnAmount and
 * getItemInfo fill the two added fields. Any failure during the rebuild reaches the print service
 * as a KDBizException.
 */
package kd.occ.ocpos.formplugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.plugin.AbstractPrintServicePlugin;
import kd.bos.entity.plugin.args.CustomPrintDataEntitiesArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocpos.common.util.BigdecimalUtil;

public class ElectWarrantyPrintPlugin extends AbstractPrintServicePlugin {
	public void customPrintDataEntities(CustomPrintDataEntitiesArgs e) {
		List<DynamicObject> dataEntities = e.getDataEntities();
		String dataSourceName = e.getDataSourceName();
		if ("ocpos_electwarranty".equals(dataSourceName)) {
			e.setDataEntities(rebuildHeadEntity(dataEntities));
		}

	}

	private List<DynamicObject> rebuildHeadEntity(List<DynamicObject> dataEntities) {
		List<DynamicObject> customerEntities = new ArrayList<>(dataEntities.size());
		
		// Only the first entity is used, so the returned list holds one entity. An empty list
		// throws IndexOutOfBoundsException here, before the try block.
		DynamicObject elect = dataEntities.get(0);
		//重新加载单据
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(elect.getPkValue(),elect.getDataEntityType().getName());
		if(bill==null) {
			throw new KDBizException(new ErrorCode("ElectWarrantyPrintPlugin", "数据异常，请稍后再试"));
		}
		try {
			DynamicObjectType dataEntityType = (DynamicObjectType)elect.getDataEntityType();

			// Mixamount and item are registered on the clone, not the original type, so the type
			// of the loaded entity is not changed.
			DynamicObjectType clone = (DynamicObjectType)dataEntityType.clone();

			DynamicSimpleProperty mixamount = new DynamicSimpleProperty("mixamount", String.class, "");
			clone.registerSimpleProperty(mixamount);
			
			DynamicSimpleProperty item = new DynamicSimpleProperty("item", String.class, "");
			clone.registerSimpleProperty(item);
			DynamicObject customerEntity = rebuildCustomerEntity(elect, bill, clone);
			customerEntities.add(customerEntity);
		} catch (Exception exception) {
			// Any failure, including an ArithmeticException from setScale in the formatters, is
			// rethrown as a KDBizException that carries the original message.
			throw new KDBizException(new ErrorCode("ElectWarrantyPrintPlugin", exception.getMessage()));
		}
		return customerEntities;
	}
	
	private DynamicObject rebuildCustomerEntity(DynamicObject elect, DynamicObject bill, DynamicObjectType clone) {
		// The copy takes elect's values under the extended type. The set calls below then replace
		// the print fields with values from the reloaded bill.
		DynamicObject customerEntity = (DynamicObject)(new CloneUtils(false, false)).clone(clone, elect);
		
		customerEntity.set("mixamount", this.getCnAmount(bill));
		customerEntity.set("item", this.getItemInfo(bill));
		
		customerEntity.set("effecttime", bill.get("effecttime"));
		customerEntity.set("billno", bill.get("billno"));
		customerEntity.set("saler", bill.get("saler"));
		customerEntity.set("saledepartment", bill.get("saledepartment"));
		
		customerEntity.set("customername", bill.get("customername"));
		customerEntity.set("customerphone", bill.get("customerphone"));
		customerEntity.set("fulladdress", bill.get("fulladdress"));
		
		customerEntity.set("content", bill.get("content"));
		return customerEntity;
	}
	
	/**
	 * 获取中文大写金额
	 */
	private String getCnAmount(DynamicObject bill) {
		// setScale(2) with no rounding mode pads values, so 88.5 becomes 88.50. A value such as
		// 88.505 would need rounding, so it throws ArithmeticException. The result reads like
		// "88.50元(...)", with the uppercase text in parentheses.
		BigDecimal balamount = bill.getBigDecimal("balamount").setScale(2); 
		String cnMoney = BigdecimalUtil.number2CNMoney(balamount);
		return balamount+"元("+cnMoney+")";
	}
	
	/**
	 * 获取商品明细
	 */
	private String getItemInfo(DynamicObject bill) {
		DynamicObject item = bill.getDynamicObject("goodsid");
		StringBuilder iteminfo = new StringBuilder();
		//商品编码+商品+数量+价格+库存类型
		iteminfo.append(item.getString("number"));
		iteminfo.append(item.getString("name"));
		iteminfo.append(' ');
		iteminfo.append("数量：");
		
		BigDecimal qty = bill.getBigDecimal("saleqty").setScale(2); 
		iteminfo.append(qty);
		iteminfo.append(' ');
		
		iteminfo.append("单价：");
		// The same balamount that getCnAmount formats is printed after this label, padded to two
		// decimals.
		BigDecimal balamount = bill.getBigDecimal("balamount").setScale(2); 
		iteminfo.append(balamount);
		iteminfo.append(' ');
		
		iteminfo.append("库存类型：");
		iteminfo.append(bill.getDynamicObject("invtype").getString("name"));
		
		return iteminfo.toString();
	}
	
	
}
