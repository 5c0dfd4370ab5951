package app.commonlib.plugin

import android.os.Binder
import com.voclimited.common_lib.SurveyappPeer

/** What SurveyappPeer's onBind returns: the bound service itself. */
class SurveyappPeerServiceBinder(val service: SurveyappPeer) : Binder()

/** What ManagerAppPeerService's onBind returns: the bound service itself. */
class ManagerAppPeerServiceBinder(val service: ManagerAppPeerService) : Binder()
