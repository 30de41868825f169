// Stand-in for the OAID library's callback: the OAID found, or the error when none was.
package com.github.gzuliyujiang.oaid;

public interface IGetter {
    void onOAIDGetComplete(String result);

    void onOAIDGetError(Exception error);
}
