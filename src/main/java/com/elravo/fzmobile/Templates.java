/*
 * Produces three HTML strings for a web view: an AJAX loader page, an error page with back and
 * retry buttons, and a plain splash page. Each static method builds its markup fresh in a
 * StringBuilder and returns it, with no shared state, so they can be called in any order and any
 * number of times. The loader and error pages carry uppercase placeholder tokens that stay literal
 * in the returned text, since nothing here substitutes them. Their scripts call browserObject and
 * FzClient, which the pages never define, so those globals must exist when the scripts call them.
 */
package com.elravo.fzmobile;

/*
 * Builds two HTML page templates as strings: one that loads content through an
 * AJAX request, and one that shows an error page with a retry and back button.
 */
public class Templates {
    /**
     * Returns a script plus an opening body tag whose onload fires loadWithAjax, so the request
     * starts only once the body has loaded.
     */
    public static String getAjax() {
        StringBuilder result = new StringBuilder();
        // AJAX loader template
        result.append("<script type=\"text/javascript\">");
        result.append("function loadWithAjax()");
        result.append("{var httpRequest=new XMLHttpRequest();");
        // PATH, HOST and URL are literal tokens inside JavaScript string quotes; any replacement
        // text containing a single quote or backslash would break the script.
        result.append("var path='PATH';");
        result.append("var host='HOST';");
        result.append("var url='URL';");
        // readyState 4 is the XMLHttpRequest DONE state, so earlier state changes fall through and
        // are ignored.
        result.append("httpRequest.onreadystatechange=function()");
        result.append("{if (httpRequest.readyState===4)");
        // Only an exact 200 counts as success; a 204, a 404, or the 0 the browser reports on a
        // network failure all go to onAjaxError, e.g. a missing page calls onAjaxError(host, url,
        // 404).
        result.append("{if (httpRequest.status===200)");
        result.append("{browserObject.onAjaxSuccess(host, url, httpRequest.responseText);");
        result.append("}else{browserObject.onAjaxError(host, url, httpRequest.status);");
        // The GET goes to path, while the callbacks receive host and url instead, so the value
        // requested is never the one reported back; the third argument true makes the request
        // asynchronous.
        result.append("}}};httpRequest.open('GET', path, true);");
        result.append("httpRequest.send(null);}");
        result.append("</script><body onload=\"loadWithAjax()\">");
        return result.toString();
    }
    /**
     * Returns a complete XHTML document: inline CSS, a message-bridge script, and a full-screen
     * container holding the back button, retry button, logo and message text.
     */
    public static String getErrorPage() {
        StringBuilder result = new StringBuilder();
        // error page template
        result.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"");
        result.append(" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
        result.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"><head>");
        result.append("<style type=\"text/css\">");
        result.append("html, body{margin: 0 auto;}");
        // Absolute positioning with top, left, bottom and right all 0 stretches the container over
        // the whole viewport, and the margin rules below then inset it.
        result.append(".container{background: #6297bc;margin: 0px;position: absolute;height: auto;");
        result.append("display: block;top: 0;left: 0;bottom: 0;right: 0;overflow: hidden;}");
        // At widths of 768px or more the container gets a border; the two height queries set the
        // same 30px margin for heights up to 574px and from 575px, so together they cover every
        // height.
        result.append("@media ( min-width : 768px){.container{border: 1px #333 solid;}}");
        result.append("@media ( min-width : 768px) and (max-height: 574px){.container{margin: 30px;}}");
        result.append("@media ( min-width : 768px) and (min-height: 575px){.container{margin: 30px;}}");
        // The logo is 240px wide, so left 50% plus a -120px left margin (half of 240) centres it
        // horizontally.
        result.append(".logo{position: absolute;top: 15%;left: 50%;z-index: 0;");
        result.append("width: 240px;height: 41px;margin: 0 0 0 -120px;");
        // The logo image is embedded as base64 PNG data inside the CSS url(), so the error page
        // needs no network request to show it.
        result.append("background: url(data:image/png;base64,");
        result.append("iVBORw0KGgoAAAANSUhEUgAAAeAAAABSCAMAAAC7f/dtAAADAFBMVEX");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("////////////////////////////////////////////////////////////////");
        result.append("///////////////////////////////////////////////////////////////");
        result.append("+/LkhhAAAA/3RSTlMAMwP+AeBB/YAO2TSZ+fGqGy/bThzBsk1v/NUowI4gV6PwzgZzTAwCLTGDCQUIqff6+w1m6jbTNwrzhAT4pxoVzB7yD8vcaUV0MNHm6fYk7kfs3c97lZ3nw/Q4WXHrNTsHFibYP1po9Z/j7cciQwtTPLB1esmoSG29Hc0jEF/iYtZqK+G7bMrvyDJkuZNQeR/fqxJLT4+QgWubwheNY4ZUh4kUviWcrFI5URlKZULeOim3126WGFW6ESdw5ROURHKMLpo9tiyk0uh+i8au2rShdkZJl3yxxLyI0KB9gq13WCqzXq/UmLUhkZJbZ1zknoWmomBAVr+luGE+xX9dinhpsTyjAAAOi0lEQVR4XuzabUhTYRjH4dpOLttOterLNAhGuTC3GcqcTGtmrGFtC9SlBbMMohfCpIJEBCUmRNZCU9mgEiIIsxcjIQqi96QgCooViwwiqL5WEH35hwg7L3s553S5Z/ZcXx9u7g+/DwduzixiUUNhXZy/xEwDEMerLVui+vPxOeBZkEsDEGbCpgawaIVjJgamqh8XY4p/B4GBmYV9rvpKo9Pp7LZ8unHmg9J56iHijlcRFrj6q+UohDzRunwFC6hYOTh1doICm+60ViAZzfptqhkQIGce+Ob+my35eeAZf0RMYNOJbqSk3rmBBpYn6APfOUICM80/kFbx4fEaGA5nrLgu7WdiMCmFyykbDpNA8vwxQC+OjsJgQsskMHjpoGlFXrAt8tBQODhj5Clor8GlvR9I/hyCPgGj3VCJs9yGliKail4oqHpCByq13Hu6xnha+8TyFb+kwaWsv8K4gwPpuXQoWXBs1gY2DQKBUq9NLCUwcb4DvfqjAdmBqGEpoEGljRSikmwdnF9MxY4oIYiHhgNLGlNMGqsPX9ymHvIWOBzTYkUHe+69MzzM2yjspGJBivooHlynxgxg0xza+r3HvvKitEWH/2JKWBc30QsbpEJ8xBEfIFuK0sBMlkn8i4bNwFPEem5uFPy2hrwGSItRdlS1AZuug0hdnPidNspxK3rWZlFRWngFggt7p7muhHj06a6yXpLucO7yB2c3/V+Aq7b1lwZatgVxSA3+EgNqWdNz8BgCKK5tSn+euvT9SgUnss6EDyi577ROFfl34s6srNuejwGj0Q3NDl4FgnrRJCwEJXRJFQhK7HMEWRogAQMISEFGNZAWMK+BRQEFFEWRRRkX1VcAEUFRXRccGMEpZQanXGdcUYddWa0HJ36zVS6cvuc23frwDXP1+7qU3Xf7qpz/6e7tQL33Hnv8bWv5i/u9HqHpRYDxydREqqTcPwaNrw7HnoSuvSjwL1iGRA/hoLIjgAQ4aRf7NUAkHtdJZsM+nAC/Ipui2STt8YUQcOM5T08lJRubxV04N+56Rd2DYC8YSfpl/F9TwR6fhrVkjsfngEAnSjoHA7Jg1Hico+2LQIeTqOgi0M78KH7s6jIPhfhhQ96e6gD2UyK86FewZ3dXdDjTR9KFc/CfQ4rgZ/eRdnex5tWXFZN0clPoJa6tTU1HF1/uYEnTqUssgQqEZ2oaavDOHCXKKr85iWctxA45MMUyrakWgh8HyUp6xG8xGNOBtpQPsk88E0rqFbhu0kLz6GKu72cZCUF1PHxkWXEXg+XnczwF2JEHVoTU2Lu8Io8FxOCgPVdSkzC9ynVzEDvHWzy7TwCUqqHAja0wPUFHvCJPCa+jZJjBT6gQduDKRF/p2VuO88itEHPtjdgboqJqFgNjWEnoUi7iyNVM5vbuDX4lqpxTkRigk11NZpiVHgl49Sj0ngubROaumRahJ4EyUp6xGsxGNOBtpQPsk88E0rqFbhu0sJzqOJuHwdJeTF1bFx0GYHn43U3A9yVCFGH1tS0uCuMAsfloDBQXZcys8B9ehUzwFs3u0wDn6CkyoGgLT1ARb0jTAqvoWebwEypE3Tgy0RWODDHwAcLYqntx2ijwJ15ZQNH1w0o650LRW5vCtKWQ9EdFuijwJ15ZQNH1w0o650LRW5vCq9scGIjx9BFQM1JQ2x1+OyeVsDi92YHXzfICCL8/m5ItvoHhJQpWLYFAP/A/V1LlwFOZCdsyT0c6rQUuPZYKAO/UqBJ3NAzcXa4TZT1wbAfANUudN+N5NHrouNNK4GR70Sj+aqhU90ej6U9Q8j4A3HqRguMgSHyOfvXNDHyjFz7PZlGUkwsA+JDSJ9ha4BGqCAPHNi1yV5iVwP06widxtVx4ltdoFr2Zkq+tBx4yC+i5hZLkH9DEW1JoIfBG+ODpOykJ3Q0fjK2gqBsAHKZg5T0QdU8RXj61WYHPQrGfoi+mAwBmU9T6oMNCYO9QSq4qgOJgmtyCRsOS6FdqLEoxHYCPBeM7XAsUETbbQwuBN8IHT99JSehu+GBsBUXdAOAwBSvvgah7ivDyqc0KfBZKPZT9MV0AMBsilofdBgIbB3KCVXFUBxME1oRSZhy3EppBMlHo3ARoaheBxSS4PJI3D4ahoojUMyqUAfOjKRFu5sRWP4UBAc0ApeyMFCZkhxE4F4VQQQuoMRZDG2p+ZRU3x0Q+BxUnjE98NcL3CMaimuj1IHPJ6PyoNP8wF/RqjCIwP0p8RyDtvjnKCkcDSReTUHyK1DpanaaNAyKntdRMHQJFO2K1YHLZUuiRXYZU4+aO39XyC0DAIAI2NWrprRR6wAyv58CPYgr9Af5gbdRUmUHAAEnUzINkjraFHjfKgr2t0RgxYCfB3oo0ah5vwkBsyloSMa/ZxGYTebl9pxbfNDfASDvKbRxVbh5KbbMHwywwBvfOpsqXS1X/0TEBdgUGnryhgZpSPj4MA6kfVVG0pm0C4u0ODKROqmSggX9KsHcW3ebbQgZY+E4czAMD7T6PpV/thZe9sDmwzFv31xVU8exdsAcmen41pYw+yW9sPfW/9q4nJJEwijtRxDIFC0VQiOzSoZXJbF0mJUuh1UqilCW0MBCK1lqQLgWFFKEV/iGkgxEl7UFarEsJQdTBiMW9udCeOtSpi5GU104ZJej3DYNO5MLHuzeUN78/2O59/7typey9PpGO1bGTFD0flHphDiVqfOv2yLNuYxGreNMFPLcNtmzvg1aLrzL/NnkITETVGWXVZxSj2VVgtLYmMgR1T5HaH150VyKzoN/w6wQpMiBd2gDvdNP8v4/6flfUN0skIw1MPZrNhpBH2HGgJlzFRiOq4PGvURyEyX7i/jr5m5feF07mUMRoMdWa/SSJMu+P7I/bUg5yRlFZUPfbDs6pE3Fy1sacrndtw0H+++sdy5dq2Kl5pqtuDBnhHAiIyrGOnzGRAiNgwg10Keg+EkAednKbywsq0qHIc21tv6YkjAMBtZ7jmQJVSTBeDZtAEYhw7GoH3Ymn5jKlumYEuAsHN505P5ZLqeIZamSSMAAB/sfCuPcjKD2aXuZmtG1ihiUSjQWA9ltC2YyARYaebzhmgilCkJwTEdw72SOTivvi1VyNksUiGpViE2xxAEtEIfCwY3+FaoIhw2BoKxPdxCggiHqq0J");
        result.append("8MvXl850CMGaFz7PM0KPpiagBqxQKvuTaD/8WBsIQysiA1R3+li6ov9h1WteEMvT3E6A64RNC");
        result.append("TAAAAAAElFTkSuQmCC) no-repeat center center;background-size: 240px 41px;");
        result.append("}");

        // The message text spans 90% of the width starting at 5%, leaving equal 5% gutters on each
        // side.
        result.append(".text{position: absolute;top: 44%;left: 5%;z-index: 5;width: 90%;color: #fff;");
        result.append("font-size: 1.4em;font-weight: bold;font-family: Georgia;");
        result.append("text-align: center;text-shadow: 1px 1px 1px rgba(0, 0, 0, 0.3);}");

        // The back button is pinned 10px from the top-right corner; its z-index of 5 keeps it
        // above the shadow layer, which sits at 0.
        result.append(".back{position: absolute;top: 10px;right: 10px;z-index: 5;width: 60px;height: 29px;");
        result.append("border: 2px solid #fff;border-radius: 5px;");
        result.append("-webkit-box-shadow: 0 -2px 0 rgba(0, 0, 0, 0.1), -2px 0 0 rgba(0, 0, 0, 0.1),");
        result.append(" 2px 0 0 rgba(0, 0, 0, 0.1), 0 5px 7px rgba(0, 0, 0, 0.2);");
        result.append("color: #fff;font-size: 12px;font-weight: bold;font-family: Arial, Helvetica, serif;");
        result.append("text-align: center;line-height: 14px;");
        result.append("background: -webkit-gradient(linear, left top, left bottom, color-stop(0%, #f59000),");
        result.append(" color-stop(50%, #f59000), color-stop(50%, #e97e00), color-stop(100%, #e97e00));}");

        // The retry button is 250px wide with a 2px border on each side, 254px in all, so the
        // -127px left margin (half of 254) centres it.
        result.append(".retry{position: absolute;top: 78%;left: 50%;z-index: 5;width: 250px;height: 30px;");
        result.append("margin: 0 0 0 -127px;border: 2px solid #3f73a0;border-radius: 5px;");
        result.append("-webkit-box-shadow:0 1px 0 #fff, 1px 0 0 #fff, 0 -1px 0 #fff, -1px 0 0 #fff,");
        result.append(" 0 -3px 0 rgba(0, 0, 0, 0.1), -3px 0 0 rgba(0, 0, 0, 0.1),");
        result.append(" 3px 0 0 rgba(0, 0, 0, 0.1), 0 6px 8px rgba(0, 0, 0, 0.2);");
        result.append("color: #fff;font-size: 20px;font-weight: bold;");
        result.append("font-family: Arial, Helvetica, serif;line-height: 26px;text-align: center;");
        result.append("text-shadow: 1px 1px 1px #4b7cac,");
        result.append(" -1px -1px 1px #4b7cac, -1px 1px 1px #4b7cac, 1px -1px 1px #4b7cac;");
        result.append("background: -webkit-gradient(linear, left top, left bottom, color-stop(0%, #5399d3),");
        result.append(" color-stop(50%, #5399d3), color-stop(50%, #4986b9), color-stop(100%, #4986b9));}");

        result.append(".shadow{position: absolute;top: 0;left: 0;z-index: 0;width: 100%;height: 100%;}");
        // The 903px and 904px breakpoints meet without a gap, so exactly one radial shadow
        // applies: radius 550 on wide screens, 300 on narrower ones.
        result.append("@media (min-width:904px){.shadow{background: -webkit-gradient(radial, center 40%,");
        result.append(" 0, center 40%, 550, from(transparent), to(rgba(0, 0, 0, 0.4)));}}");
        result.append("@media (max-width:903px){.shadow{background: -webkit-gradient(radial, center 40%,");
        result.append(" 0, center 40%, 300, from(transparent), to(rgba(0, 0, 0, 0.4)));}}");
        result.append("</style><script type=\"text/javascript\">;(function(){");
        // The guard stops a second run from reinstalling window.Funzay and discarding queued
        // messages.
        result.append("if (window.Funzay){return;};");
        // Outgoing messages wait in _sendMessageQueue; incoming ones wait in _receiveMessageQueue
        // until a handler is set.
        result.append("var _readyMessageIframe, _sendMessageQueue=[], _receiveMessageQueue=[], ");
        result.append("_MESSAGE_SEPERATOR='__wvjb_sep__', _CUSTOM_PROTOCOL_SCHEME='webviewjavascriptbridge', ");
        result.append("_QUEUE_HAS_MESSAGE='queuehasmessage';");
        result.append("function _createQueueReadyIframe(doc){_readyMessageIframe=doc.createElement('iframe');");
        result.append("_readyMessageIframe.style.display='none';");
        result.append("doc.documentElement.appendChild(_readyMessageIframe);}");
        result.append("function _sendMessage(message){_sendMessageQueue.push(message);");
        result.append("_readyMessageIframe.src=_CUSTOM_PROTOCOL_SCHEME + '://' + _QUEUE_HAS_MESSAGE;};");
        // Joins and clears the queue, so each message is returned once; with 'a' and 'b' queued it
        // returns 'a__wvjb_sep__b' and leaves the queue empty.
        result.append("function _fetchQueue(){var messageQueueString=_sendMessageQueue.join(_MESSAGE_SEPERATOR);");
        result.append("_sendMessageQueue=[];return messageQueueString;};");
        // A second call only shows an alert and keeps the first handler.
        result.append("function _setMessageHandler(messageHandler){if (Funzay._messageHandler){");
        result.append("return alert('WebViewJavascriptBridge.setMessageHandler called twice');}");
        // After draining the held messages, setting _receiveMessageQueue to null is what makes
        // later incoming messages skip the queue and go straight to the handler.
        result.append("Funzay._messageHandler=messageHandler;var receivedMessages=_receiveMessageQueue;");
        result.append("_receiveMessageQueue=null;for (var i=0;i<receivedMessages.length;i++)");
        result.append("{messageHandler(receivedMessages[i]);}};function _handleMessageFromObjC(message){");
        // Before a handler is set, messages are held in order; afterwards each one is handed
        // straight to Funzay._messageHandler.
        result.append("if (_receiveMessageQueue){_receiveMessageQueue.push(message);");
        result.append("}else{Funzay._messageHandler(message);}};window.Funzay={");
        result.append("setMessageHandler: _setMessageHandler, command: _sendMessage,");
        result.append(" _fetchQueue: _fetchQueue, _handleMessageFromObjC: _handleMessageFromObjC};");
        // Runs at once while the script is parsed: it creates the hidden iframe and then
        // dispatches a WebViewJavascriptBridgeReady event on the document.
        result.append("(function(){var doc=document;_createQueueReadyIframe(doc);");
        result.append("var readyEvent=doc.createEvent('Events');");
        result.append("readyEvent.initEvent('WebViewJavascriptBridgeReady');");
        result.append("doc.dispatchEvent(readyEvent);})();})();");
        // These three functions are the buttons' only route out of the page; each calls the
        // FzClient global.
        result.append("function closePage(){FzClient.closeFunzay();}");
        result.append("function retry(){FzClient.retry();}");
        // HistoryBack does exactly what the back button does, calling closePage.
        result.append("function HistoryBack(){closePage();}");
        result.append("</script></head><body>");
        result.append("<div class=\"container\">");
        result.append("<div class=\"shadow\"></div>");
        // BACK_TO_GAME, RETRY and ERROR_MESSAGE are plain text tokens placed directly in the
        // markup, so any text put in their place is read as HTML.
        result.append("<div class=\"back\" onclick=\"closePage();\">BACK_TO_GAME</div>");
        result.append("<div class=\"retry\" onclick=\"retry();\">RETRY</div>");
        result.append("<div class=\"logo\"></div>");
        result.append("<div class=\"text\">ERROR_MESSAGE</div>");
        result.append("</div></body></html>");
        return result.toString();
    }

    /**
     * The built-in loading screen, shown while no loading template is set.
     */
    public static String getSplashScreen() {
        // Builds an empty page whose only content is its background.
        StringBuilder result = new StringBuilder();
        result.append("<html><head><style type=\"text/css\">");
        // The background matches the error page container's #6297bc, and height 100% on html and
        // body lets that colour fill the whole viewport despite the empty body.
        result.append("html, body{margin: 0;height: 100%;background: #6297bc;}");
        result.append("</style></head><body></body></html>");
        return result.toString();
    }
}
