/*
 * Picks the skin whose declared dimensions best fit the device screen by scoring each candidate
 * and keeping the highest score. A skin that declares a smallest width is scored on that alone and
 * is rejected when its smallest width exceeds the device's shorter edge. Otherwise its width and
 * then its height are compared with the device's. Scores are multiplied by factors so the width
 * term outweighs the height term.
 */
package com.hp.eos.prepkg.reader;

import com.hp.eos.prepkg.reader.model.DeviceInfo;
import com.hp.eos.prepkg.reader.model.MobilityAppSkin;

import java.util.List;

public class BestSkinMatcher {

    /**
     * The two negative scores lie above the starting best score of -100, so a rejected or
     * dimensionless skin is still chosen when nothing better exists.
     */
    private static final int SCORE_MATCH_INVALID = -2;
    private static final int SCORE_MATCH_NO = -1;
    private static final int SCORE_MATCH_POSSIBLE = 2;
    private static final int SCORE_MATCH_WORST = 1;
    private static final int SCORE_MATCH_BEST = 4;
    private static final int SCORE_MATCH_DEFAULT = 3;
    private static final int FACTOR_SMALLEST_WIDTH = 100000;
    private static final int FACTOR_WIDTH = 100000;
    private static final int FACTOR_HEIGHT = 1000;

    private DeviceInfo deviceInfo;

    public BestSkinMatcher(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public MobilityAppSkin match(List<MobilityAppSkin> skins) {
        // With an empty list the loop never runs and null is returned.
        int bestScore = -100;
        int currentScore = 0;
        MobilityAppSkin skin = null;
        for (MobilityAppSkin entry : skins) {
            currentScore = tryMatch(deviceInfo.getWidth(), deviceInfo.getHeight(), entry.getSmallWidth(),
                    entry.getWidth(), entry.getHeight());
            // The strict comparison keeps the earliest of equally scored skins.
            if (currentScore > bestScore) {
                bestScore = currentScore;
                skin = entry;
            }
        }
        return skin;
    }

    /**
     * Lowercase parameters are the device's dimensions and capitalized ones are the skin's.
     */
    private int tryMatch(int width, int height, int smallestWidth, int Width, int Height) {
        int score = 0;
        if (smallestWidth > 0) {
            int theSmallerEdge = width < height ? width : height;
            if (smallestWidth < theSmallerEdge) {
                // A 720x1280 device and smallest width 600 give 300000 - 120 + 3000 = 302880,
                // while an exact 720 gives 400000 + 3000 = 403000.
                score += FACTOR_SMALLEST_WIDTH * SCORE_MATCH_DEFAULT - (theSmallerEdge - smallestWidth);
            } else if (smallestWidth == theSmallerEdge) {
                score += FACTOR_SMALLEST_WIDTH * SCORE_MATCH_BEST;
            } else {
                return SCORE_MATCH_NO;
            }
            score += FACTOR_HEIGHT * SCORE_MATCH_DEFAULT;
        } else if (Width > 0) {
            if (Width < width) {
                score += FACTOR_WIDTH * SCORE_MATCH_DEFAULT;
            } else if (Width == width) {
                score += FACTOR_WIDTH * SCORE_MATCH_BEST;
            } else {
                // Unlike the smallest-width branch, a skin wider than the device is kept with the
                // lowest positive weight rather than rejected.
                score += FACTOR_WIDTH * SCORE_MATCH_WORST;
            }

            if (Height > 0) {
                if (Height < height) {
                    score += FACTOR_HEIGHT * SCORE_MATCH_DEFAULT;
                } else if (Height == height) {
                    score += FACTOR_HEIGHT * SCORE_MATCH_BEST;
                } else {
                    score += FACTOR_HEIGHT * SCORE_MATCH_WORST;
                }
            } else {
                // A skin that gives no height gets a middle weight, between a taller and a shorter
                // skin, for example 720 wide on a 720-wide device gives 402000.
                score += FACTOR_HEIGHT * SCORE_MATCH_POSSIBLE;
            }
        } else {
            return SCORE_MATCH_INVALID;
        }

        return score;
    }

}
