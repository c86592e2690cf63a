package com.pelmedex.utils.bukkit.scoreboard;

public class ScrollingAnimation {
    public ScrollingAnimation(){
    }

    // Moves the first visible character to the end, keeping leading color codes in front of the rest
    public String applyAnimation(String str){
        if(str.length() < 2){
            return str;
        }
        if(startsWithColors(str)){
            String colors = "";
            while(startsWithColors(str)){
                colors += str.substring(0,2);
                str = str.substring(2);
            }
            // A string made only of color codes is returned unchanged.
            if(str.isEmpty()){
                return colors;
            }
            // For example, "§aHello" becomes "§aelloH".
            return colors + str.substring(1,str.length()) + str.charAt(0);
        }
        return str.substring(1,str.length()) + str.charAt(0);
    }

    private boolean startsWithColors(String str){
        // A line break after the codes makes this false, because the dot does not match it.
        return str.matches("(\u00A7[a-fA-Fk-oK-O0-9])+(.*)");
    }
}
