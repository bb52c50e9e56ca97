/*
 * Edits one in-memory Project, a list of pages that each hold components placed on grid cells,
 * through a JavaFX form, and saves it to or loads it from a zip archive. Each edit action changes
 * the project and then calls buildTabPane, which throws away every tab and rebuilds one tab per
 * page from the model. A click on a grid cell stores the cell in lastClickedPair and fills the
 * form, and createComponent and deleteComponent then act on that cell. Saving writes the project
 * as JSON, XML, YAML, protobuf and SQL entries plus image entries named by MD5; loading extracts
 * entries into ./images and parses only project.json. initialize must run before any other method,
 * because it creates the project.
 */
package com.galdetix.uibuilder.controller;

import com.galdetix.uibuilder.JsonUtil;
import com.galdetix.uibuilder.Md5;
import com.galdetix.uibuilder.ProtobufUtil;
import com.galdetix.uibuilder.SqlGenerator;
import com.galdetix.uibuilder.XmlUtil;
import com.galdetix.uibuilder.YamlUtil;
import com.galdetix.uibuilder.domain.Component;
import com.galdetix.uibuilder.domain.FileByteArray;
import com.galdetix.uibuilder.domain.Page;
import com.galdetix.uibuilder.domain.Project;
import com.galdetix.uibuilder.service.ProjectService;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.layout.VBoxBuilder;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Pair;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.imgscalr.Scalr;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MainController {
	@FXML
	private TextField textfield_page_name;
	/**
	 * Cell of the last grid click, or null before any click; deleteComponent then does nothing and
	 * createComponent shows a dialog instead.
	 */
	private Pair<Integer, Integer> lastClickedPair;
	/**
	 * Index of the tab last clicked with the mouse, set by the handler in initialize. buildTabPane
	 * reselects it after a rebuild and deleteComponent uses it as the page index, while the other
	 * actions use the current selection.
	 */
	private int lastClickedTabId;

	@FXML
	private TextField text_field_icon;

	@FXML
	private TextField text_field_page_image;

	@FXML
	private TextField text_field_icon_pressed;

	@FXML
	private TabPane tab_pane;

	/**
	 * Page i of this project is shown in tab i, because buildTabPane adds tabs in list order;
	 * every action relies on this when it turns the selected tab index into a page. loadProject
	 * replaces the whole object.
	 */
	private Project project;

	@FXML
	private ComboBox<String> combobox_type;

	@FXML
	private ComboBox<Page> combobox_page;

	@FXML
	private TextField text_field_id;

	@FXML
	private TextField text_field_name;

	/**
	 * Shows "Saved.", "Not saved." or "Loaded." after file actions.
	 */
	@FXML
	Label label_left_status;

	@FXML
	public void updatePage() {
		// Renames the page of the selected tab. The image is reread only when the field holds a
		// real path: empty means no image was chosen, and "BinaryImage" is the marker the tab
		// listener writes to mean keep the stored image.
		Page page = project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex());
		page.setName(textfield_page_name.getText());
		if (!text_field_page_image.getText().equals("")) {
			try {
				if (!text_field_page_image.getText().equals("BinaryImage")) {
					byte[] data = Files.readAllBytes(Paths.get(text_field_page_image.getText()));
					page.setPageImage(data);
				}
			} catch (IOException e) {
				// If the read fails, the new name still applies and the old image stays.
				e.printStackTrace();
			}
		}

		textfield_page_name.setText("");

		buildTabPane();
	}

	@FXML
	public void copyPage() {
		// The clone is appended, so its tab appears last whatever the source page's position was.
		Page page = project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex());
		Page copy = page.clone();
		copy.setName(copy.getName() + " Copy");

		project.getPages().add(copy);

		buildTabPane();
	}

	@FXML
	public void deletePage() {
		// Removes the page shown in the selected tab, and buildTabPane then drops its tab.
		Page page = project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex());

		project.getPages().remove(page);

		buildTabPane();
	}

	@FXML
	public void addPage() {
		// Page image follows the same rule as in updatePage: empty or "BinaryImage" leaves the
		// page without an image.
		Page page = new Page(textfield_page_name.getText());

		if (!text_field_page_image.getText().equals("")) {
			try {
				if (!text_field_page_image.getText().equals("BinaryImage")) {
					byte[] data = Files.readAllBytes(Paths.get(text_field_page_image.getText()));
					page.setPageImage(data);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		project.getPages().add(page);
		textfield_page_name.setText("");

		buildTabPane();
	}

	@FXML
	public void deleteComponent() {
		// No cell has been clicked yet, so there is no target.
		if (lastClickedPair == null)
			return;
		// Looks up the component at the stored row and column on the last clicked tab, not the
		// currently selected one, and removes it.
		project.getPages().get(lastClickedTabId).getComponents().remove(
				project.getPages().get(lastClickedTabId).getComponent(lastClickedPair.getKey(), lastClickedPair.getValue()));

		buildTabPane();
	}

	/**
	 * Releases what the previous build made before new tabs are built: each image view is detached
	 * from its VBox parent, each Image has loading cancelled, and then the tabs and all three
	 * tracking lists are emptied.
	 */
	public void clearTabPage(TabPane tab_pane) {

		byteArrayInputStreams.forEach(x -> {
			x.reset();
			try {
				x.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			IOUtils.closeQuietly(x);
		});
		imageViews.forEach(x -> {
			x.setImage(null);
			((VBox) x.getParent()).getChildren().remove(x);
		});
		images.forEach(x -> {
			x.cancel();
			x = null;
		});
		tab_pane.getTabs().clear();
		byteArrayInputStreams.clear();
		imageViews.clear();
		images.clear();

		// Only a request for the JVM to collect the dropped images; it may do nothing.
		System.gc();

	}

	/**
	 * Tracking lists that buildTabPane fills so the next clearTabPage can release those objects.
	 */
	List<ByteArrayInputStream> byteArrayInputStreams = new ArrayList<>();
	List<ImageView> imageViews = new ArrayList<>();
	List<Image> images = new ArrayList<>();

	@Autowired
	private SqlGenerator sqlGenerator;

	@Autowired
	private ProjectService projectService;

	/**
	 * Rebuilds the whole tab pane from the project; every editing action calls it after changing
	 * the model, so the UI never gets updated in place.
	 */
	public void buildTabPane() {

		List<Page> pages = project.getPages();

		clearTabPage(tab_pane);

		for (Page page : pages) {
			Tab tab = new Tab(page.getName());

			GridPane gridPane = UIUtil.getNewGridPane(8, 5);

			for (Component component : page.getComponents()) {

				Image image = null;
				// An Image is made only for non-empty bytes; otherwise the ImageView gets null and
				// the cell shows just the component's label.
				if (component.getImage() != null && component.getImage().length > 0) {

					image = component.getImageAsImage();

					images.add(image);
				}

				ImageView imageView = new ImageView(image);
				imageView.setX(64);
				imageView.setY(64);
				imageView.setFitHeight(64);
				imageView.setFitWidth(64);
				imageViews.add(imageView);

				// Icon above name, boxed at most 100 by 100 and centred in the cell.
				VBox vbox = new VBox(imageView, new Label(component.getName()));

				vbox.setMaxSize(100, 100);
				vbox.setAlignment(Pos.CENTER);

				// createComponent stores the clicked row as x and the column as y, so here y is
				// passed before x.
				UIUtil.setNodeGridPane(gridPane, component.getY(), component.getX(), vbox);

			}

			UIUtil.setOnGridClickedListener(gridPane, new UIUtil.OnGridPaneClickListener() {

				@Override
				public void onClicked(int row, int column) {

					// The page list is refilled on each click with a leading null entry, so a
					// component can be linked to no page.
					combobox_page.getItems().clear();

					combobox_page.getItems().add(null);
					combobox_page.getItems().addAll(project.getPages());

					// Looks in the page of the currently selected tab, which is the tab the
					// clicked grid belongs to.
					Component component = project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex())
							.getComponent(row, column);

					// Key is the row and value is the column; createComponent and deleteComponent
					// pass them on as x and y.
					lastClickedPair = new Pair<>(row, column);

					// Empty cell: clear the form so createComponent builds a new component from
					// scratch.
					if (component == null) {
						text_field_name.setText("");
						combobox_type.getSelectionModel().clearSelection();
						text_field_id.setText("");
						text_field_icon.setText("");
						text_field_icon_pressed.setText("");
						combobox_page.getSelectionModel().clearSelection();
						return;
					}

					text_field_name.setText(component.getName());
					combobox_type.getSelectionModel().select(component.getType());
					text_field_id.setText(component.getId());
					// Both icon fields get the marker instead of a path, so createComponent keeps
					// the stored images unless a new file is picked.
					text_field_icon.setText("BinaryImage");
					text_field_icon_pressed.setText("BinaryImage");
					combobox_page.getSelectionModel().select(component.getPage());

				}
			});

			AnchorPane anchorPane = new AnchorPane(gridPane);

			// Zero anchors on all four sides stretch the grid to fill the tab.
			AnchorPane.setLeftAnchor(gridPane, 0.0);
			AnchorPane.setRightAnchor(gridPane, 0.0);
			AnchorPane.setTopAnchor(gridPane, 0.0);
			AnchorPane.setBottomAnchor(gridPane, 0.0);

			tab.setContent(anchorPane);

			tab_pane.getTabs().add(tab);

		}
		// The rebuilt tabs are new objects, so without this the selection would fall back to the
		// first tab; selecting also fires the listener from initialize, which refills the page
		// fields.
		tab_pane.getSelectionModel().select(lastClickedTabId);

	}

	@FXML
	public void saveProject() {
		// Save dialog; a cancel returns null and nothing is written.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save as");
		fileChooser.setInitialFileName("project.c4m");

		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("Control4 Media File", "*.c4m"));
		File file = fileChooser.showSaveDialog(new Stage());
		if (file == null) {
			return;
		}
		saveProject(file);
	}

	/**
	 * Writes a zip in a fixed order: JSON, XML, YAML and protobuf forms of the project, then SQL,
	 * then one entry per image.
	 */
	public void saveProject(File file) {

		try {
			// Any existing file is removed first, so the archive always starts empty.
			Files.deleteIfExists(Paths.get(file.getPath()));

			FileOutputStream fos = new FileOutputStream(file);
			ZipOutputStream zos = new ZipOutputStream(fos);

			ZipEntry ze = new ZipEntry("project.json");
			zos.putNextEntry(ze);
			String json = JsonUtil.toJSon(project);
			zos.write(json.getBytes(StandardCharsets.UTF_8), 0, json.getBytes(StandardCharsets.UTF_8).length);
			zos.closeEntry();

			String xml = XmlUtil.ObjectToXml(project, Project.class);
			ZipEntry ze2 = new ZipEntry("project.xml");
			zos.putNextEntry(ze2);

			zos.write(xml.getBytes(StandardCharsets.UTF_8), 0, xml.getBytes(StandardCharsets.UTF_8).length);
			zos.closeEntry();

			String yaml = YamlUtil.toYaml(project);
			ZipEntry ze3 = new ZipEntry("project.yaml");
			zos.putNextEntry(ze3);

			zos.write(yaml.getBytes(StandardCharsets.UTF_8), 0, yaml.getBytes(StandardCharsets.UTF_8).length);
			zos.closeEntry();

			byte[] proto = ProtobufUtil.serialize(project);
			ZipEntry ze5 = new ZipEntry("project.proto");
			zos.putNextEntry(ze5);

			zos.write(proto, 0, proto.length);
			zos.closeEntry();

			// The project is stored through the service before the SQL entry is built; generate
			// takes no project argument.
			projectService.save(project);

			byte[] sql = sqlGenerator.generate().getBytes(StandardCharsets.UTF_8);
			ZipEntry ze6 = new ZipEntry("project.sql");
			zos.putNextEntry(ze6);

			zos.write(sql, 0, sql.length);
			zos.closeEntry();

			// images are stored under their md5 as entry name
			project.getPages().forEach(page -> {

				// A page with the same image bytes as an earlier entry gets the same MD5 name, and
				// putNextEntry then throws a ZipException for the duplicate name; the catch closes
				// the entry, so only the first copy is stored and saving goes on.
				if (page.getPageImage() != null) {
					ZipEntry z = new ZipEntry(Md5.md5(page.getPageImage()));
					try {
						zos.putNextEntry(z);

						zos.write(page.getPageImage(), 0, page.getPageImage().length);
						zos.closeEntry();
					} catch (IOException e) {
						try {
							zos.closeEntry();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					} finally {
						try {
							// closeEntry with no open entry does nothing, so running it again here
							// after a successful write is harmless.
							zos.closeEntry();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				page.getComponents().forEach(component -> {
					// Only null is skipped; an empty array, which createComponent can produce,
					// still gets an entry named by the MD5 of zero bytes.
					if (component.getImage() != null) {
						ZipEntry z1 = new ZipEntry(Md5.md5(component.getImage()));
						try {
							zos.putNextEntry(z1);

							zos.write(component.getImage(), 0, component.getImage().length);
							zos.closeEntry();
						} catch (IOException e1) {
							try {
								zos.closeEntry();
							} catch (IOException e) {
								e.printStackTrace();
							}
						} finally {
							try {
								zos.closeEntry();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
						}
					}
					if (component.getPressedImage() != null) {
						ZipEntry z2 = new ZipEntry(Md5.md5(component.getPressedImage()));
						try {
							zos.putNextEntry(z2);

							zos.write(component.getPressedImage(), 0, component.getPressedImage().length);
							zos.closeEntry();
						} catch (IOException e) {
							try {
								zos.closeEntry();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
						} finally {
							try {
								zos.closeEntry();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}

				});

			});

			// Closing writes the zip's central directory and closes the file stream; the archive
			// is incomplete without it.
			zos.close();
			System.out.println("Done");
		} catch (IOException ex) {
			ex.printStackTrace();
			label_left_status.setText("Not saved.");
			return;
		}

		label_left_status.setText("Saved.");
	}

	/**
	 * Reads the stream to its end as UTF-8. On a ZipInputStream that end is the end of the current
	 * entry, so only that entry's text is returned; after an error it returns whatever text was
	 * copied before it.
	 */
	private static String getStringFromInputStream(InputStream is) {
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(is, writer, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	@FXML
	public void loadProject() {
		// Open dialog; a cancel returns null and the current project is kept.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Open");
		fileChooser.setInitialFileName("project.c4m");

		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("Control4 Media File", "*.c4m"));
		File file = fileChooser.showOpenDialog(new Stage());
		if (file == null) {
			return;
		}
		loadProject(file);
	}

	public void loadProject(File file) {

		try {
			byte[] buffer = new byte[1024];
			FileInputStream fis = new FileInputStream(file);
			ZipInputStream zis = new ZipInputStream(fis);

			// getNextEntry returns null when the file holds no zip entry, which is taken to mean a
			// plain JSON file.
			ZipEntry ze = zis.getNextEntry();

			if (ze == null) {
				// not a zip: plain JSON project in the old domain2 format, converted to the current domain
				String proj = new String(Files.readAllBytes(Paths.get(file.getPath())))
						.replace("com.galdetix.uibuilder.domain", "com.galdetix.uibuilder.domain2");
				com.galdetix.uibuilder.domain2.Project oldProject = JsonUtil.fromJson(proj,
						com.galdetix.uibuilder.domain2.Project.class);

				Project newProject = new Project();

				oldProject.getPages().forEach(page -> {
					Page newPage = new Page();
					newPage.setName(page.getName());

					if (page.getPageImage() != null) {
						newPage.setPageImage(page.getPageImage());
					}

					page.getComponents().forEach(component -> {
						// Each image is wrapped with its MD5 as the name, and x and y are copied
						// unchanged, so old components land on the same cells.
						Component newComponent = new Component(component.getName(), component.getId(),
								new FileByteArray(Md5.md5(component.getImage()), component.getImage()),
								new FileByteArray(Md5.md5(component.getPressedImage()), component.getPressedImage()),
								component.getType(), newPage, component.getX(), component.getY());
						newPage.getComponents().add(newComponent);
					});
					newProject.getPages().add(newPage);
				});

				this.project = newProject;
				zis.close();
				buildTabPane();
				label_left_status.setText("Loaded.");
				return;
			}

			// Every entry is extracted under ./images in the working directory, project files
			// included.
			File imagesDir = new File(Paths.get(".").toAbsolutePath().normalize().toString() + "/images");

			while (ze != null) {

				String fileName = ze.getName();
				File newFile = new File(
						Paths.get(".").toAbsolutePath().normalize().toString() + "/images" + File.separator
								+ fileName);

				// skip entries whose name points outside the images folder
				if (!newFile.getCanonicalPath().startsWith(imagesDir.getCanonicalPath() + File.separator)) {
					ze = zis.getNextEntry();
					continue;
				}

				System.out.println("file unzip : " + newFile.getAbsoluteFile());

				// Only project.json is parsed; the XML, YAML, protobuf and SQL entries are just
				// extracted.
				if (fileName.equals("project.json")) {
					String proj = getStringFromInputStream(zis);

					this.project = JsonUtil.fromJson(proj, Project.class);
				}

				// create all non exists folders
				// else you will hit FileNotFoundException for compressed folder
				new File(newFile.getParent()).mkdirs();

				FileOutputStream fos = new FileOutputStream(newFile);

				int len;
				// read returns -1 at the end of the current entry, so the loop copies one entry at
				// a time.
				while ((len = zis.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}

				fos.close();
				// close this ZipEntry
				ze = zis.getNextEntry();
			}

			zis.closeEntry();
			zis.close();

			// Tabs are rebuilt only after every entry is extracted.
			buildTabPane();
			label_left_status.setText("Loaded.");

		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@FXML
	public void selectIcon() {
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle("Please Select Image");

		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));

		// Show open file dialog
		File file = fileChooser.showOpenDialog(new Stage());
		if (file == null) {
			return;
		}

		text_field_icon.setText(file.getAbsolutePath());
	}

	@FXML
	public void selectPressedIcon() {
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle("Please Select Image");

		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));

		// Show open file dialog
		File file = fileChooser.showOpenDialog(new Stage());
		if (file == null) {
			return;
		}

		text_field_icon_pressed.setText(file.getAbsolutePath());
	}

	@FXML
	public void selectPageIcon() {
		FileChooser fileChooser = new FileChooser();

		fileChooser.setTitle("Please Select Image");

		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));

		fileChooser.getExtensionFilters()
				.addAll(new FileChooser.ExtensionFilter("Image Files", "*.png", "*.jpg", "*.gif"));

		// Show open file dialog
		File file = fileChooser.showOpenDialog(new Stage());
		if (file == null) {
			return;
		}

		text_field_page_image.setText(file.getAbsolutePath());
	}

	/**
	 * Decodes any format ImageIO can read, scales it into the given box and re-encodes it as PNG.
	 * Scalr's default mode keeps proportions, so a 400 by 300 image asked for 200 by 200 becomes
	 * 200 by 150. Any failure, including bytes ImageIO can't decode, gives an empty array.
	 */
	public static byte[] resizeImage(byte[] array, int width, int height) {
		byte[] imageInByte = new byte[0];
		try {
			BufferedImage bImageFromConvert = ImageIO.read(new ByteArrayInputStream(array));
			BufferedImage scaledImage = Scalr.resize(bImageFromConvert, width, height);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(scaledImage, "png", baos);
			baos.flush();
			imageInByte = baos.toByteArray();
			baos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageInByte;
	}

	@FXML
	public void createComponent() {

		String name = text_field_name.getText();

		// No type chosen defaults to the first item, "Button".
		if (combobox_type.getSelectionModel().getSelectedItem() == null) {
			combobox_type.getSelectionModel().select(0);
		}

		String type = combobox_type.getSelectionModel().getSelectedItem();

		String id = text_field_id.getText();

		byte[] icon = new byte[0];
		try {
			// Only a real path is read; the file is scaled into a 200 by 200 box.
			if (!text_field_icon.getText().equals("") && !text_field_icon.getText().equals("BinaryImage")) {
				icon = resizeImage(Files.readAllBytes(Paths.get(text_field_icon.getText())), 200, 200);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		byte[] iconPressed = new byte[0];
		try {
			if (!text_field_icon_pressed.getText().equals("")
					&& !text_field_icon_pressed.getText().equals("BinaryImage")) {
				iconPressed = resizeImage(Files.readAllBytes(Paths.get(text_field_icon_pressed.getText())), 200, 200);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// May be null, the leading blank entry, meaning the component links to no page.
		Page page = combobox_page.getSelectionModel().getSelectedItem();

		if (lastClickedPair == null) {
			final Stage dialogStage = new Stage();
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.setScene(new Scene(VBoxBuilder.create().children(new Text("Select a field please"))
					.alignment(Pos.CENTER).padding(new Insets(5)).build()));
			dialogStage.show();
			return;
		}
		// Component already at the clicked cell of the selected tab, or null for an empty cell.
		Component oldComponent = project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex())
				.getComponent(lastClickedPair.getKey(), lastClickedPair.getValue());

		// An empty icon, because nothing new was chosen or resizing failed, falls back to the
		// stored image; for an empty cell it stays a zero-length array.
		if (icon.length < 1 && oldComponent != null) {
			icon = oldComponent.getImage();
		}

		if (iconPressed.length < 1 && oldComponent != null) {
			iconPressed = oldComponent.getPressedImage();
		}

		// The name ./images/<md5> matches where loadProject extracts entries that saveProject
		// names by the same MD5.
		FileByteArray iconFile = null;
		if (icon != null) {
			iconFile = new FileByteArray(
					Paths.get(".").toAbsolutePath().normalize().toString() + "/images/" + Md5.md5(icon), icon);
		}

		FileByteArray pressedIconFile = null;
		if (iconPressed != null)
			pressedIconFile = new FileByteArray(
					Paths.get(".").toAbsolutePath().normalize().toString() + "/images/" + Md5.md5(iconPressed),
					iconPressed);

		// Row goes in as x and column as y.
		Component component = new Component(name, id, iconFile, pressedIconFile, type, page,
				lastClickedPair.getKey(), lastClickedPair.getValue());

		// Any component on the same cell is removed first, so create acts as a replace; exceptions
		// from the lookup are ignored.
		try {
			project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex()).getComponents().remove(project
					.getPages().get(tab_pane.getSelectionModel().getSelectedIndex()).getComponent(component.getX(),
							component.getY()));
		} catch (Exception e) {
		}
		project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex()).getComponents().add(component);

		buildTabPane();

	}

	@FXML
	public void initialize() {
		project = new Project();
		combobox_type.getItems().addAll("Button", "Switch", "Blind", "Dimmer", "Relay");

		combobox_type.getSelectionModel().select(0);

		tab_pane.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				// Records the tab clicked so buildTabPane can restore it after a rebuild.
				lastClickedTabId = tab_pane.getSelectionModel().getSelectedIndex();

			}
		});

		tab_pane.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
			@Override
			public void changed(ObservableValue<? extends Tab> ov, Tab t, Tab t1) {
				// Index -1 happens while clearTabPage empties the tabs; skipping it avoids looking
				// up a page there.
				if (tab_pane.getSelectionModel().getSelectedIndex() != -1) {

					Page page = project.getPages().get(tab_pane.getSelectionModel().getSelectedIndex());
					textfield_page_name.setText(page.getName());
					// Marker telling updatePage to keep the stored page image.
					text_field_page_image.setText("BinaryImage");
				}

			}
		});

	}

}
