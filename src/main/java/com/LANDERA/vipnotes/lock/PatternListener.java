package com.LANDERA.vipnotes.lock;

import java.util.List;

/**
 * Events of a PatternLockView. The lists hold the dots of the pattern in the order they were drawn.
 */
public interface PatternListener {

    void onPatternStart();

    void onPatternProgress(List<PatternLockView.Dot> pattern);

    void onPatternComplete(List<PatternLockView.Dot> pattern);

    void onPatternCleared();
}
