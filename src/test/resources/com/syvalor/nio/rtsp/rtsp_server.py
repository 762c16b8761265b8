# GStreamer's RTSP server (Debian: gir1.2-gst-rtsp-server-1.0, python3-gi) for RtspClientServiceTest:
# serves a short H.264 test video at rtsp://127.0.0.1:<port>/test, prints "LISTEN <port>" and exits
# a second after the stream has ended, which closes the client's connection. Argument: port (0 = any free one).
import sys
import gi
gi.require_version("Gst", "1.0")
gi.require_version("GstRtspServer", "1.0")
from gi.repository import GLib, Gst, GstRtspServer

Gst.init(None)
loop = GLib.MainLoop()
server = GstRtspServer.RTSPServer(address="127.0.0.1", service=sys.argv[1])
factory = GstRtspServer.RTSPMediaFactory()
factory.set_launch("( videotestsrc num-buffers=50 ! video/x-raw,width=320,height=240,framerate=25/1"
                   " ! openh264enc ! rtph264pay name=pay0 pt=96 )")

def on_eos(pad, info):
    if info.get_event().type == Gst.EventType.EOS:
        GLib.timeout_add(1000, loop.quit)
    return Gst.PadProbeReturn.OK

factory.connect("media-configure", lambda f, media: media.get_element().get_by_name("pay0").get_static_pad("src")
                .add_probe(Gst.PadProbeType.EVENT_DOWNSTREAM, on_eos))
server.get_mount_points().add_factory("/test", factory)
server.attach(None)
print("LISTEN %d" % server.get_bound_port(), flush=True)
loop.run()
