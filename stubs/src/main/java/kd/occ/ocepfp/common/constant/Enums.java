// Mobile-page platform stand-in: Enums, the platform's constants (the compare operators of a query filter).
package kd.occ.ocepfp.common.constant;

public class Enums {

    public enum SqlCompareOperator {
        equal("=");

        private final String operator;

        SqlCompareOperator(String operator) {
            this.operator = operator;
        }

        public String getOperator() {
            return operator;
        }
    }
}
