// Gives the page window.ujoyNativeShare(request): sends a share.send or share.image request on
// the native port and resolves with the reply that carries the same requestId.
window.ujoyNativeShare = function (request) {
  return new Promise(function (resolve, reject) {
    var port = window.__ujoyNativeSharePort;
    if (!port) { reject(new Error("native sharing unavailable")); return; }
    port.addEventListener("message", function answer(event) {
      var reply = JSON.parse(event.data);
      if (reply.requestId !== request.requestId) return;
      port.removeEventListener("message", answer);
      resolve(reply);
    });
    port.start();
    port.postMessage(JSON.stringify(request));
  });
};
