// Stand-in for the uni-app host (io.dcloud): the page's data of one component; its ref names it in events.
package io.dcloud.feature.uniapp.ui.action;

public class AbsComponentData {
    private final String mRef;

    public AbsComponentData(String ref) {
        mRef = ref;
    }

    public String getRef() {
        return mRef;
    }
}
