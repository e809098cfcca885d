package eu.velbenor.sonarmix.handy

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import eu.velbenor.sonarmix.handy.verbindung.PcEintrag
import eu.velbenor.sonarmix.handy.verbindung.PcSpeicher
import eu.velbenor.sonarmix.handy.verbindung.Weg
import java.io.IOException
import javax.net.SocketFactory
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The rules that need Android: the saved PCs and the choice of the way. */
@RunWith(RobolectricTestRunner::class)
class GeraetRegelnTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun pcSpeicher() {
        assertNull(PcSpeicher.aktuell(app))
        PcSpeicher.merken(app, PcEintrag("a", "A", "h", 1, "t1"))
        PcSpeicher.merken(app, PcEintrag("b", "B", "h", 1, "t2"))
        PcSpeicher.merken(app, PcEintrag("a", "A2", "h", 1, "t3"))
        assertEquals(listOf("B", "A2"), PcSpeicher.alle(app).map { it.name })
        assertEquals("A2", PcSpeicher.aktuell(app)!!.name)
        app.getSharedPreferences("pcs", 0).edit().putString("aktuell", "weg").commit()
        assertEquals("B", PcSpeicher.aktuell(app)!!.name)
        app.getSharedPreferences("pcs", 0).edit().putString("liste", "[{kaputt").commit()
        assertEquals(emptyList<PcEintrag>(), PcSpeicher.alle(app))
    }

    @Test fun wegWahl() = runBlocking {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).clearAllNetworks()
        val netze = listOf(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET).map { art ->
            ShadowNetwork.newInstance(art + 200).also {
                shadowOf(cm).addNetwork(it, null)
                shadowOf(cm).setNetworkCapabilities(it, ShadowNetworkCapabilities.newInstance().also { c -> shadowOf(c).addTransportType(art) })
            }
        }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setBody("""{"name":"SonarMix","fassung":"1","pc":"P","id":"p"}""")
        }
        val pc = PcEintrag("p", "P", server.hostName, server.port, "t")
        // The LAN does not reach the PC: WLAN is taken; when both do, LAN.
        shadowOf(netze[1]).setSocketFactory(object : SocketFactory() {
            override fun createSocket() = throw IOException("kein LAN")
            override fun createSocket(h: String?, p: Int) = createSocket()
            override fun createSocket(h: String?, p: Int, a: java.net.InetAddress?, l: Int) = createSocket()
            override fun createSocket(h: java.net.InetAddress?, p: Int) = createSocket()
            override fun createSocket(h: java.net.InetAddress?, p: Int, a: java.net.InetAddress?, l: Int) = createSocket()
        })
        assertEquals("wlan", Weg.waehlen(cm, pc)!!.name)
        shadowOf(netze[1]).setSocketFactory(null)
        assertEquals("lan", Weg.waehlen(cm, pc)!!.name)
        server.shutdown()
        assertNull(Weg.waehlen(cm, pc))
    }
}
