// 页面一侧的桥，页面加载完成时由 BridgeWebView 注入。
// WebViewJavascriptBridge.callHandler(name, data, callback) 调用 native handler，callback 收到其回复；
// WebViewJavascriptBridge.init(handler) 接收 native send(...) 的消息，handler(data, responseCallback)。
// 桥就绪时 document 上派发 WebViewJavascriptBridgeReady 事件。
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var responseCallbacks = {};
    var receiveQueue = [];
    var messageHandler = null;
    var uniqueId = 1;

    function send(message, responseCallback) {
        if (responseCallback) {
            var callbackId = 'cb_' + (uniqueId++);
            responseCallbacks[callbackId] = responseCallback;
            message.callbackId = callbackId;
        }
        window.WebViewJavascriptBridgeNative.postMessage(JSON.stringify(message));
    }

    function dispatch(message) {
        if (message.responseId) {
            var callback = responseCallbacks[message.responseId];
            delete responseCallbacks[message.responseId];
            if (callback) {
                callback(message.responseData);
            }
            return;
        }
        if (messageHandler) {
            messageHandler(message.data, function (responseData) {
                if (message.callbackId) {
                    send({responseId: message.callbackId, responseData: responseData});
                }
            });
        }
    }

    window.WebViewJavascriptBridge = {
        init: function (handler) {
            messageHandler = handler;
            var queue = receiveQueue;
            receiveQueue = null;
            for (var i = 0; i < queue.length; i++) {
                dispatch(queue[i]);
            }
        },
        callHandler: function (handlerName, data, responseCallback) {
            send({handlerName: handlerName, data: data}, responseCallback);
        },
        _handleMessageFromNative: function (message) {
            if (receiveQueue && !message.responseId) {
                receiveQueue.push(message);
            } else {
                dispatch(message);
            }
        }
    };
    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady');
    document.dispatchEvent(readyEvent);
})();
