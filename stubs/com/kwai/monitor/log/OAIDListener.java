// Stand-in for the Kuaishou ad SDK's OAID listener (an ad service, not rebuilt).
package com.kwai.monitor.log;

public interface OAIDListener {
    void OnOAIDValid(String oaid);
}
