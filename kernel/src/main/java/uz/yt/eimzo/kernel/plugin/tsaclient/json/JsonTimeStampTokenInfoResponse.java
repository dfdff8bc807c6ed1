/*
 * Successful plugin response carrying one TimeStampBasicInfoView in timestamp_info; the
 * no-argument constructor leaves it null, while the other constructor stores the given view.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.cams.us.common.pki.view.TimeStampBasicInfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenInfoResponse extends JsonSuccessfulResponse {
    private TimeStampBasicInfoView timestamp_info;

    public JsonTimeStampTokenInfoResponse() {
    }

    public JsonTimeStampTokenInfoResponse(TimeStampBasicInfoView timestamp_info) {
        this.timestamp_info = timestamp_info;
    }
}
