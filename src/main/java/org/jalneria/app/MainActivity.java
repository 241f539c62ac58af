package org.jalneria.app;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // MWA 플러그인 등록
        registerPlugin(MwaPlugin.class);

        // Plugins must be registered before super.onCreate builds the bridge.
        super.onCreate(savedInstanceState);

        // 시스템 내비게이션 바를 투명하게
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // This setter exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }

        // 백버튼 — 웹뷰 __aeonBack() 우선, 정의되어 있지 않으면 웹뷰 history로 뒤로가기.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge == null) return;
                final WebView wv = bridge.getWebView();
                String js = "(function(){try{return window.__aeonBack?String(!!window.__aeonBack()):'none'}catch(e){return 'err'}})()";
                wv.evaluateJavascript(js, result -> {
                    // The result arrives JSON-encoded, so 'none' is quoted. History navigation
                    // happens only when no handler exists; a handler result or 'err' leaves back
                    // handling to the page. With neither, back leaves the app as it would by default.
                    if ("\"none\"".equals(result) && wv.canGoBack()) {
                        wv.goBack();
                    } else if ("\"none\"".equals(result)) {
                        setEnabled(false);
                        getOnBackPressedDispatcher().onBackPressed();
                        setEnabled(true);
                    }
                });
            }
        });
    }
}
