// 页面一侧的 JS 桥：WebViewBridge.send({cmd: 'scan', id: '1'}, function (data) {...})
(function () {
    if (window.WebViewBridge) {
        return;
    }
    var doc = document;
    var messagingIframe = doc.createElement('iframe');
    messagingIframe.style.display = 'none';
    doc.documentElement.appendChild(messagingIframe);
    var sendingMessageQueue = [];
    var responseCallbacks = {};
    var uuid = 1;

    function send(data, callback) {
        if (!data) {
            throw new Error('message == null');
        }
        var message = {data: data};
        if (callback) {
            message.callbackId = 'cb_' + (uuid++) + '_' + Date.now();
            responseCallbacks[message.callbackId] = callback;
        }
        sendingMessageQueue.push(message);
        // 原生在 shouldOverrideUrlLoading 里拦截这个地址，再来取消息队列
        messagingIframe.src = 'webviewbridge://__QUEUE_MESSAGE__/';
    }

    var bridge = window.WebViewBridge = {
        send: send,
        getSupportedCmdList: function (callback) {
            send({__cmd__: 'getSupportedCmdList'}, callback);
        },
        _fetchQueueFromNative: function () {
            var queue = JSON.stringify(sendingMessageQueue);
            sendingMessageQueue = [];
            return queue;
        },
        // removeCallback 为 false 时保留回调，同一指令可以多次回调（如 gps）
        _handleResponseFromNative: function (response) {
            var callback = responseCallbacks[response.callbackId];
            if (callback) {
                if (response.removeCallback) {
                    delete responseCallbacks[response.callbackId];
                }
                callback(response.data);
            }
        }
    };

    var readyEvent = doc.createEvent('Events');
    readyEvent.initEvent('WebViewBridgeReady');
    readyEvent.bridge = bridge;
    doc.dispatchEvent(readyEvent);
})();
