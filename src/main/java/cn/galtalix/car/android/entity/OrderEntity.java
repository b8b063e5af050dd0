/*
 * Immutable holder of an order's RLID and EVCID. MainActivity builds it from the server reply, and
 * ReturnCarService reads both IDs for its return requests.
 */
package cn.galtalix.car.android.entity;

public class OrderEntity {

    private final EVCInfo evcInfo;

    public OrderEntity(String rlId, String evcId) {
        evcInfo = new EVCInfo(rlId, evcId);
    }

    public EVCInfo getEVCInfo() {
        return evcInfo;
    }

    /**
     * 订单的租车记录 RLID 与车辆 EVCID
     */
    public static class EVCInfo {

        private final String rlId;
        private final String evcId;

        /**
         * Package-private, so code outside the entity package gets an EVCInfo only through
         * OrderEntity.
         */
        EVCInfo(String rlId, String evcId) {
            this.rlId = rlId;
            this.evcId = evcId;
        }

        public String getRLID() {
            return rlId;
        }

        public String getEVCID() {
            return evcId;
        }
    }
}
