package com.galdetix.uibuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class UiBuilderApplication {

    public static void main(String[] args) {
        Application.launch(Window.class, args);
    }

    /**
     * The JavaFX side of the program. It stands apart from main's class, since java refuses to
     * start a main class that extends Application when JavaFX comes from the classpath.
     */
    public static class Window extends Application {

        ConfigurableApplicationContext context;

        @Override
        public void init() throws IOException {
            // FileByteArray writes every image under ./images.
            Files.createDirectories(Paths.get("images"));
            context = SpringApplication.run(UiBuilderApplication.class);
        }

        @Override
        public void start(Stage stage) throws IOException {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/main.fxml"));
            // The controller is the Spring bean, which holds SqlGenerator and ProjectService.
            loader.setControllerFactory(context::getBean);
            stage.setScene(new Scene(loader.load()));
            stage.setTitle("UI Builder");
            stage.show();
        }

        @Override
        public void stop() {
            context.close();
        }
    }
}
