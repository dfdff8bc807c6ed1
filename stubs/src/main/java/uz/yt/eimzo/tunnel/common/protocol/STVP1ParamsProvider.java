/*
 * Stand-in for the maker's tunnel library uz.yt.eimzo.tunnel (not available): chooses the parameters
 * of a connection from those the peer offers.
 */
package uz.yt.eimzo.tunnel.common.protocol;

import uz.yt.eimzo.tunnel.common.Context;

public interface STVP1ParamsProvider {

    STPV1Params get(Context context, STPV1Params peerParams) throws Exception;
}
