package demo;

import com.galrebex.dialoguemanager.annotation.PromptTextConfig;

public class Greeter {
    @PromptTextConfig("greeting")
    String greeting;

    @PromptTextConfig("farewell")
    String farewell;

    public static void main(String[] args) {
        Greeter greeter = new Greeter();
        // initPromptText() is written into this class by the processor at compile time.
        greeter.initPromptText();
        // Both fields stay null until initPromptText has run, so without that call these lines
        // print null.
        System.out.println(greeter.greeting);
        System.out.println(greeter.farewell);
    }
}
