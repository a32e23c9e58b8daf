package com.milevia.bean;

public class CopyRightNode extends BaseNode {
    public String copyRight;

    public CopyRightNode(String copyRight) {
        this.type = 3;
        this.copyRight = copyRight;
    }
}
