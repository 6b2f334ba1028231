// Keeps the port that the app posts with this injection's nonce.
window.addEventListener("message", function keep(event) {
  if (event.data !== "UJOY-share-channel-v1:" + window.__ujoyNativeShareNonce || !event.ports || !event.ports[0]) return;
  window.removeEventListener("message", keep);
  window.__ujoyNativeSharePort = event.ports[0];
});
window.__ujoyNativeShareBootstrap = true;
