-- The bootstrap app's first page.
function onCreated(context)
    title.text = "Welcome"
end
