/*
 * Carries invoice request details as a plain mutable bean. Every field is a String that starts
 * null and is set only through its setter, with no validation and no link between fields.
 */
package kd.occ.ocpos.common.entity;

/**
 * 会员的开票申请：发票类型、抬头类型，个人（姓名、手机、邮箱）或企业（名称、税号、地址、电话、开户行、账号、邮箱）的开票信息，
 * 字段与销售订单上的同名字段一一对应
 */
public class InvoiceInfoEntity {

    /**
     * invoicetype and openquotype are stored as given. The bean does not check them against each
     * other or decide which of the personal or enterprise fields apply.
     */
    private String invoicetype;
    private String openquotype;
    /**
     * name, phonenumber and email hold the personal details. The enterprise fields below keep
     * their own email and phone values.
     */
    private String name;
    private String phonenumber;
    private String email;
    private String enterprisename;
    private String taxnumber;
    private String enterpriseaddr;
    /**
     * enterprisetel and enterprisephone are separate fields with separate accessors, so setting
     * one leaves the other unchanged.
     */
    private String enterprisetel;
    private String bank;
    private String bankaccount;
    private String enterprisephone;
    private String enterpriseemail;

    public String getInvoicetype() {
        return invoicetype;
    }

    public void setInvoicetype(String invoicetype) {
        this.invoicetype = invoicetype;
    }

    public String getOpenquotype() {
        return openquotype;
    }

    public void setOpenquotype(String openquotype) {
        this.openquotype = openquotype;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEnterprisename() {
        return enterprisename;
    }

    public void setEnterprisename(String enterprisename) {
        this.enterprisename = enterprisename;
    }

    public String getTaxnumber() {
        return taxnumber;
    }

    public void setTaxnumber(String taxnumber) {
        this.taxnumber = taxnumber;
    }

    public String getEnterpriseaddr() {
        return enterpriseaddr;
    }

    public void setEnterpriseaddr(String enterpriseaddr) {
        this.enterpriseaddr = enterpriseaddr;
    }

    public String getEnterprisetel() {
        return enterprisetel;
    }

    public void setEnterprisetel(String enterprisetel) {
        this.enterprisetel = enterprisetel;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBankaccount() {
        return bankaccount;
    }

    public void setBankaccount(String bankaccount) {
        this.bankaccount = bankaccount;
    }

    public String getEnterprisephone() {
        return enterprisephone;
    }

    public void setEnterprisephone(String enterprisephone) {
        this.enterprisephone = enterprisephone;
    }

    public String getEnterpriseemail() {
        return enterpriseemail;
    }

    public void setEnterpriseemail(String enterpriseemail) {
        this.enterpriseemail = enterpriseemail;
    }
}
