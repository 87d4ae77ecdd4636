/*
 * Reads the catalogue folder once, in the constructor. catalogue.properties is loaded first
 * because readIssue looks up each issue's version, price, access, tracking, table-of-contents
 * page, hotspots and extra files there under keys that start with "<id>.". readFolder then walks
 * the sorted folder tree recursively and skips any name that does not start with digits and a
 * space. Folders become categories, and PDFs inside a category become issues, also indexed by id
 * in mIssues. coverIssue and firstIssue search that tree depth-first for the issue whose cover
 * stands for a category.
 */
package distserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * The catalogue folder: each folder "<id> <name>" is a category, its subfolders are child
 * categories, and each "<id> <name>.pdf" in it is an issue. Title, description, language and date
 * of an issue come from the PDF; catalogue.properties says the rest (see the sample catalogue).
 */
class Catalogue {
    final File mFolder;
    final Properties mProperties = new Properties();
    final List<Category> mCategories = new ArrayList<Category>();
    final Map<Integer, Issue> mIssues = new LinkedHashMap<Integer, Issue>();

    static class Category {
        int mId;
        int mParent;
        String mName;
        final List<Category> mChildren = new ArrayList<Category>();
        final List<Issue> mIssues = new ArrayList<Issue>();
    }

    static class Issue {
        int mId;
        int mCategory;
        File mPdf;
        String mTitle;
        String mDescription;
        String mLanguage;
        long mDate;
        int mVersion;
        String mPrice;
        String mAccess;
        boolean mTracking;
        int mToc;
        final Map<Integer, String[]> mHotspots = new TreeMap<Integer, String[]>();
        final Map<String, File> mFiles = new TreeMap<String, File>();
    }

    Catalogue(File folder) throws IOException {
        mFolder = folder;
        InputStream in = new FileInputStream(new File(folder, "catalogue.properties"));
        try {
            mProperties.load(in);
        } finally {
            in.close();
        }
        readFolder(folder, null);
    }

    private void readFolder(File folder, Category parent) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            if (!name.matches("\\d+ .*"))
                continue;
            int id = Integer.parseInt(name.substring(0, name.indexOf(' ')));
            if (file.isDirectory()) {
                Category category = new Category();
                category.mId = id;
                category.mParent = parent == null ? 0 : parent.mId;
                category.mName = name.substring(name.indexOf(' ') + 1);
                (parent == null ? mCategories : parent.mChildren).add(category);
                readFolder(file, category);
            } else if (parent != null && name.endsWith(".pdf")) {
                Issue issue = readIssue(file, id, parent.mId);
                parent.mIssues.add(issue);
                mIssues.put(id, issue);
            }
        }
    }

    private Issue readIssue(File pdf, int id, int category) throws IOException {
        Issue issue = new Issue();
        issue.mId = id;
        issue.mCategory = category;
        issue.mPdf = pdf;
        PDDocument document = Loader.loadPDF(pdf);
        try {
            PDDocumentInformation info = document.getDocumentInformation();
            String name = pdf.getName();
            issue.mTitle = info.getTitle() != null ? info.getTitle() : name.substring(name.indexOf(' ') + 1, name.length() - 4);
            issue.mDescription = info.getSubject() != null ? info.getSubject() : "";
            issue.mLanguage = document.getDocumentCatalog().getLanguage() != null ? document.getDocumentCatalog().getLanguage() : "";
            Calendar created = info.getCreationDate();
            issue.mDate = created != null ? created.getTimeInMillis() : pdf.lastModified();
        } finally {
            document.close();
        }
        issue.mVersion = Integer.parseInt(mProperties.getProperty(id + ".version", "1"));
        issue.mPrice = mProperties.getProperty(id + ".price", "");
        issue.mAccess = mProperties.getProperty(id + ".access", "PUBLIC");
        issue.mTracking = Boolean.parseBoolean(mProperties.getProperty(id + ".tracking", "false"));
        issue.mToc = Integer.parseInt(mProperties.getProperty(id + ".toc", "0"));
        for (String key : mProperties.stringPropertyNames()) {
            if (key.startsWith(id + ".hotspot."))
                issue.mHotspots.put(Integer.valueOf(key.substring((id + ".hotspot.").length())),
                        mProperties.getProperty(key).split(",", 11));
            else if (key.startsWith(id + ".file."))
                issue.mFiles.put(key.substring((id + ".file.").length()), new File(mFolder, mProperties.getProperty(key)));
        }
        return issue;
    }

    /**
     * The password of the user with this e-mail address, or null.
     */
    String password(String user) {
        return mProperties.getProperty("user." + user);
    }

    /**
     * The file that the video site's watch page of this name lists, or null.
     */
    File video(String name) {
        String file = mProperties.getProperty("watch." + name);
        return file == null ? null : new File(mFolder, file);
    }

    String apiKey() {
        return mProperties.getProperty("apikey");
    }

    /**
     * The first issue of the category or, when it has none, of its first child category that has
     * one; its cover stands for the category.
     */
    Issue coverIssue(List<Category> categories, int categoryId) {
        for (Category category : categories) {
            if (category.mId == categoryId)
                return firstIssue(category);
            Issue issue = coverIssue(category.mChildren, categoryId);
            if (issue != null)
                return issue;
        }
        return null;
    }

    private Issue firstIssue(Category category) {
        if (!category.mIssues.isEmpty())
            return category.mIssues.get(0);
        for (Category child : category.mChildren) {
            Issue issue = firstIssue(child);
            if (issue != null)
                return issue;
        }
        return null;
    }
}
