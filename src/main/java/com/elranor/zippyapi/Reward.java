package com.elranor.zippyapi;

import java.io.Serializable;

/**
 * An item of Business.rewards. Serializable because Business travels in intent extras.
 */
public class Reward implements Serializable {
}
