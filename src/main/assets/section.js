// Sends taps on images and tables to the app's JavaScript bridge "app" (JavaScriptListener).
document.addEventListener('click', function (event) {
    var img = event.target.closest('img');
    if (img) {
        app.onImageClicked(img.src);
        return;
    }
    var table = event.target.closest('table');
    if (table) {
        app.onTableClicked(table.outerHTML, table.caption ? table.caption.textContent : null);
    }
});
